package IDTech.MSR.uniMag.UniMagTools;

/**
 * Receives what wavParser decodes, and its log lines.
 */
public interface uniMagSDKToolsHelper {
	void ProcessCommandReturn(byte[] data);
	void WriteLogIntoFile(String message);
}
