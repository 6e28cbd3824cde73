package IDTech.MSR.uniMag.UniMagTools;

/**
 * The reader's firmware tools. Only the type is used here; nothing creates one.
 */
public class uniMagSDKTools {
}
