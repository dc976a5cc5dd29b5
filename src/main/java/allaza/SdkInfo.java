/*
 * Holds one public, mutable static int named code, initialized to 8532.
 */
package allaza;

class SdkInfo
{
    public static int code = 8532;
}
