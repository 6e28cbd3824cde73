/*
 * Parses the whole profile file with the standard DOM parser on each call and appends one
 * StructConfigParameters per matching profile element to the caller's queue. setPathFileName must
 * be called first; with a null path, new File throws, the catch logs it and 0 is returned.
 * readProfile builds each profile, and number reads one attribute or falls back to the field's
 * default.
 */
package IDTech.MSR.XMLManager;

import android.util.Log;

import java.io.File;
import java.util.AbstractQueue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads reader profiles from the profile file: {@code <model name="...">} elements holding
 * {@code <profile>} elements whose attributes name the StructConfigParameters fields.
 */
public class uniMagConfigXMLManager {
	private String strPathFileName = null;

	public void setPathFileName(String strPathFileName) {
		this.strPathFileName = strPathFileName;
	}

	/**
	 * Adds the profiles of every model element named strModel (ignoring case) to the queue; with a
	 * manufacturer given, a model element that names another manufacturer is passed over. Returns
	 * how many were added.
	 */
	public int ReadXMLCfgByModel(String strModel, String strManufacturer, AbstractQueue<StructConfigParameters> queue) {
		int count = 0;
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(strPathFileName)).getDocumentElement();
			// getElementsByTagName searches all descendants, so model elements nested at any depth
			// count, in document order.
			NodeList models = root.getElementsByTagName("model");
			for (int i = 0; i < models.getLength(); i++) {
				Element model = (Element) models.item(i);
				String maker = model.getAttribute("manufacturer");
				// DOM's getAttribute gives "" for a missing attribute, so a model element without
				// a manufacturer matches any maker. A null strManufacturer skips the maker check
				// entirely.
				if (!model.getAttribute("name").equalsIgnoreCase(strModel)
						|| (strManufacturer != null && maker.length() > 0 && !maker.equalsIgnoreCase(strManufacturer))) {
					continue;
				}
				// This also searches all descendants, so profiles nested inside deeper elements of
				// the model are read too.
				NodeList profiles = model.getElementsByTagName("profile");
				for (int j = 0; j < profiles.getLength(); j++) {
					queue.add(readProfile((Element) profiles.item(j)));
					count++;
				}
			}
		} catch (Exception e) {
			Log.e("uniMagConfigXMLManager", "Cannot read " + strPathFileName + ": " + e);
		}
		return count;
	}

	private StructConfigParameters readProfile(Element e) {
		StructConfigParameters p = new StructConfigParameters();
		p.setModelNumber(e.getAttribute("name"));
		// Each default is read from the fresh object, so an attribute that is left out keeps the
		// value declared in StructConfigParameters.
		p.setFrequenceOutput(number(e, "outputFrequency", p.getFrequenceOutput()));
		p.setFrequenceInput(number(e, "inputFrequency", p.getFrequenceInput()));
		p.setBaudRate(number(e, "baudRate", p.getBaudRate()));
		// The casts keep only the low bits: 70000 becomes the short 4464, and a shuttleChannel of
		// 304 becomes the byte 48.
		p.setWaveDirection((short) number(e, "waveDirection", p.getWaveDirection()));
		p.setDirectionOutputWave((short) number(e, "outputWaveDirection", p.getDirectionOutputWave()));
		p.sethighThreshold((short) number(e, "highThreshold", p.gethighThreshold()));
		p.setlowThreshold((short) number(e, "lowThreshold", p.getlowThreshold()));
		p.setMin((short) number(e, "min", p.getMin()));
		p.setMax((short) number(e, "max", p.getMax()));
		p.setPreAmbleFactor((short) number(e, "preAmbleFactor", p.getPreAmbleFactor()));
		p.setRecordBufferSize(number(e, "recordBufferSize", p.getRecordBufferSize()));
		p.setRecordReadBufferSize(number(e, "recordReadBufferSize", p.getRecordReadBufferSize()));
		p.setUseVoiceRecognition((short) number(e, "voiceRecognition", p.getUseVoiceRecognition()));
		p.setShuttleChannel((byte) number(e, "shuttleChannel", p.getShuttleChannel()));
		return p;
	}

	private static int number(Element e, String name, int defaultValue) {
		String value = e.getAttribute(name);
		// Only an empty attribute falls back. " 9600 " trims to 9600, but a blank or non-numeric
		// value throws NumberFormatException, which ends the whole read in ReadXMLCfgByModel's
		// catch.
		return value.length() == 0 ? defaultValue : Integer.parseInt(value.trim());
	}
}
