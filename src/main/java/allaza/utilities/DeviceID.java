/*
 * Builds UUID-shaped device ids in which five bytes come from a SHA-256 hash of the device's build
 * properties and the rest are random. It checks an id by comparing four of those bytes with a
 * freshly made id. getBytes and getUUID convert between a UUID and its 16 big-endian bytes. Ids
 * made on devices with the same build properties therefore pass isValid, while a random UUID
 * matches only by chance.
 */
package allaza.utilities;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Generates device ids that pass the validation in isValid.
 */
public class DeviceID
{
  private static Log log = new Log("DeviceID");

  public static byte[] getBytes(UUID uuid)
  {
    ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
    bb.putLong(uuid.getMostSignificantBits());
    bb.putLong(uuid.getLeastSignificantBits());
    return bb.array();
  }

  public static UUID getUUID(byte[] bytes)
  {
    // Reads the first 16 bytes; a shorter array throws BufferUnderflowException.
    ByteBuffer bb = ByteBuffer.wrap(bytes);
    long mostSignificantBits = bb.getLong();
    long leastSignificantBits = bb.getLong();
    return new UUID(mostSignificantBits, leastSignificantBits);
  }

  public static boolean isValid(String deviceid)
  {
    if (deviceid.equals(""))
    {
      return false;
    }
    try
    {
      byte[] src = getBytes(UUID.fromString(deviceid));
      // Only bytes 3 to 6 are compared, though make also writes hash data into byte 2.
      byte[] dest = getBytes(UUID.fromString(make()));
      // if certain bytes match, true
      for (int i = 3; i != 7; i++)
      {
        if (src[i] != dest[i])
        {
          return false;
        }
      }
      return true;
    }
    catch (RuntimeException e)
    {
      // A malformed id makes UUID.fromString throw IllegalArgumentException, which ends here as
      // false.
      log.error("isvalid", e);
    }
    return false;
  }

  /**
   * Make a deviceid that passes validation
   */
  public static String make()
  {
    byte[] uuid = getBytes(UUID.randomUUID());
    String deviceid = "" + Build.BOARD + Build.BRAND + Build.CPU_ABI + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + "";
    try
    {
      byte[] bytes = deviceid.getBytes("utf-8");

      MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
      sha256.update(bytes, 0, bytes.length);
      bytes = sha256.digest();

      byte[] out = new byte[5];
      // Folds the 32 hash bytes into 5 by XOR: hash byte i goes into out[i % 5], so out[0] mixes
      // bytes 0, 5, 10 up to 30.
      for (int i = 0; i != bytes.length; i++)
      {
        out[i % out.length] ^= bytes[i % bytes.length];
      }
      for (int i = 0; i != out.length; i++)
      {
        // Overwrites uuid bytes 2 to 6; if hashing failed, the id stays fully random.
        uuid[i + 2] = out[i];
      }

    }
    catch (UnsupportedEncodingException e)
    {
      log.error("unsupported encoding", e);
    }
    catch (NoSuchAlgorithmException e)
    {
      log.error("no such algorithm", e);
    }

    return getUUID(uuid).toString();
  }

  public static void test()
  {
    // A random UUID matches the four checked bytes with chance 1 in 2^32, so the second error is
    // rarely logged.
    for (int i = 0; i != 100; i++)
    {
      String make = make();
      String uuid = UUID.randomUUID().toString();
      log.info("DEVICEID made: " + make);
      if (!isValid(make))
      {
        log.error("DEVICEID should be valid: " + make);
      }
      if (isValid(uuid))
      {
        log.error("DEVICEID should not be valid: " + uuid);
      }
    }
  }
}
