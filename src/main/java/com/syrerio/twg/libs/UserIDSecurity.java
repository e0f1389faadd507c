package com.syrerio.twg.libs;

import org.jvnet.libpam.PAM;
import org.jvnet.libpam.PAMException;
import org.jvnet.libpam.UnixUser;

/**
 * Checks an operating system user and password, through PAM (libpam4j) with the "login" service.
 */
public class UserIDSecurity
{
  public static final int USERID_VALID = 1;
  public static final int PASSWORD_VALID = 2;

  /** @return USERID_VALID | PASSWORD_VALID (3) when the password is the user's */
  public static int validateUserIDPassword(String userID, String password)
         throws TWGBadUserIDException, TWGBadPasswordException
  {
    if (userID == null || userID.length() == 0 || !UnixUser.exists(userID))
      throw new TWGBadUserIDException("no such user: " + userID);
    PAM pam = null;
    try {
      pam = new PAM("login");
      pam.authenticate(userID, (password == null) ? "" : password);
    }
    catch (PAMException e) {
      throw new TWGBadPasswordException("authentication of " + userID + " failed: " + e.getMessage());
    }
    finally {
      if (pam != null)
        pam.dispose();
    }
    return USERID_VALID | PASSWORD_VALID;
  }
}
