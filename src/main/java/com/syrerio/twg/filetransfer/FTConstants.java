package com.syrerio.twg.filetransfer;

/**
 * The codes of the file transfer service "FileBase" (FTBase): command codes, chunk flags,
 * attribute bits and return codes. FTBase writes them as literals; callers use these names.
 */
public interface FTConstants
{
   // service node name
   String FILEBASE_SERVICE = "FileBase";

   // command codes (v0: 32-bit sizes and offsets)
   int SCMD_INIT = 256;
   int SCMD_NEGOTIATE = 257;
   int SCMD_DIR_LIST = 258;
   int SCMD_FILE_LIST = 259;
   int SCMD_SEND_FILE = 260;
   int SCMD_RECV_FILE = 261;
   int SCMD_DELETE_FILE = 262;
   int SCMD_GET_ATTRIBS = 263;
   int SCMD_GET_DRIVE_INFO = 264;
   int SCMD_MAKE_DIR = 265;
   int SCMD_GET_REGISTRY_VALUE = 266;
   int SCMD_GET_ENVIRONMENT = 267;
   int SCMD_REMOVE_DIR = 272;
   int SCMD_CLEANUP_SCAN = 273;
   int SCMD_DIRECTED_SEND = 274;
   int SCMD_CANCEL_DIRECTED = 275;
   int SCMD_DIRECTED_GET_SIZE = 276;
   int SCMD_RENAME_FILE = 277;
   int SCMD_DIRECTED_GET = 278;
   int SCMD_REQUEST_SECMGR_ACCESS = 279;
   int SCMD_SECURITY_CLEANUP = 280;

   // v1 commands: 64-bit sizes and offsets
   int SCMD_SEND_FILE_V1 = 288;
   int SCMD_RECV_FILE_V1 = 289;
   int SCMD_DIRECTED_GET_SIZE_V1 = 290;
   int SCMD_GET_ATTRIBS_V1 = 291;
   int SCMD_CLEANUP_SCAN_V1 = 292;
   int SCMD_DIRECTED_GET_V1 = 293;
   int SCMD_DIRECTED_SEND_V1 = 294;

   // access request that FileBase sends to "SecMgr"
   int SECMGR_REQUEST_ACCESS = 772;

   // opFlags of a chunk
   int FIRST_BUFFER = 0x1;
   int LAST_BUFFER = 0x2;

   // attribute flags
   long ATTR_READONLY = 0x01L;
   long ATTR_DIRECTORY = 0x10L;

   // return codes
   long RC_OK = 0L;
   long RC_NO_SERVICE_NODE = 2L;
   long RC_SEND_FAILED = 5L;
   long RC_LENGTH_ERROR = 1007L;
   long RC_WRITE_ERROR = 1009L;
   long RC_READ_ERROR = 1010L;
   long RC_TRANSFER_BUSY = 1012L;
   long RC_RENAME_FAILED = 1016L;
   long RC_NOT_SUPPORTED = 1018L;
   long RC_TRANSFER_GONE = 1026L;
   long RC_DECOMPRESS_ERROR = 1042L;
   long RC_PARM_ERROR = 1050L;
   long RC_MKDIR_FAILED = 1051L;
   long RC_RMDIR_FAILED = 1052L;
   long RC_DELETE_FAILED = 1053L;
   long RC_LIST_FAILED = 1054L;
   long RC_HANDLE_ERROR = 1056L;
   long RC_NO_SUCH_TRANSFER = 1058L;
   long RC_ACCESS_DENIED = 0xFFFF0001L;
}
