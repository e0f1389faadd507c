package com.syrerio.twg.swdagent;

/**
 * Commands for a package built for generic UNIX (used with TWGsdaParserUnix). On this agent's
 * systems they are the Linux commands.
 */
class TWGsdaCmdsUnix extends TWGsdaCmdsLinux
{
}
