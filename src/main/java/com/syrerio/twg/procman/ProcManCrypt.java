package com.syrerio.twg.procman;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encryption of user ids and passwords between the server and the agent: AES/CBC with a
 * random IV in front of the cipher text. The key is written here and shared by both ends, so this
 * keeps the fields from being read in passing; it is no secret.
 */
public class ProcManCrypt
{
  private static final byte[] KEY = "TWG-ProcMan-Key1".getBytes();

  public static byte[] encrypt(byte[] plain)
  {
    byte[] iv = new byte[16];
    new SecureRandom().nextBytes(iv);
    byte[] c = run(Cipher.ENCRYPT_MODE, iv, plain, 0, plain.length);
    byte[] out = new byte[16 + c.length];
    System.arraycopy(iv, 0, out, 0, 16);
    System.arraycopy(c, 0, out, 16, c.length);
    return out;
  }

  /** @return the plain bytes, or an empty array when data is not the form encrypt() gives */
  public static byte[] decrypt(byte[] data)
  {
    if (data == null || data.length < 32 || data.length % 16 != 0)
      return new byte[0];
    byte[] iv = new byte[16];
    System.arraycopy(data, 0, iv, 0, 16);
    byte[] p = run(Cipher.DECRYPT_MODE, iv, data, 16, data.length - 16);
    return (p == null) ? new byte[0] : p;
  }

  private static byte[] run(int mode, byte[] iv, byte[] b, int off, int len)
  {
    try {
      Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
      c.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
      return c.doFinal(b, off, len);
    }
    catch (GeneralSecurityException e) {
      return null;
    }
  }
}
