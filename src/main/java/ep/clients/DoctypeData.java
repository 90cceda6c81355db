/*
 * Holds one document type: its name, its modality and hub lists, and for the modality, study date
 * and hub fields an editable setting and a default, plus a current choice for modality and hub.
 * Only the name and lists come through the constructor. Every other value stays null or false
 * until its setter is called. The two current getters fall back to the default until a current
 * value has been set.
 */
package ep.clients;

/////////////////////////////////////////////////////////////////////////
//!!! A document type from the server and what may be edited for it !!!//
/////////////////////////////////////////////////////////////////////////

public class DoctypeData
{
	private String m_name;
	private String[] m_modalities;
	private String[] m_hubs;
	private String m_behavior;
	/**
	 * The editable settings are stored and returned as strings; this class never interprets them.
	 */
	private String m_modalityEditable, m_modalityDefault, m_modalityCurrent;
	/**
	 * The study date has no current value here, only an editable setting and a default.
	 */
	private String m_studyDateEditable, m_studyDateDefault;
	private String m_hubEditable, m_hubDefault, m_hubCurrent;
	/**
	 * isAnyEditable returns only what setAnyEditable stored. It is not derived from the three
	 * editable strings, so whoever sets those must also set this flag.
	 */
	private boolean m_anyEditable = false;
	/**
	 * Stays null until setStudyDateFieldsDescriptor is called.
	 */
	private PropertyHandler.StudyDateFieldsDescriptor m_studyDateFieldsDescriptor = null;

	public DoctypeData(String name, String[] modalities, String[] hubs)
	{
		m_name = name;
		// The arrays are kept and handed out as given, without copying, so later changes by the
		// caller show through the getters.
		m_modalities = modalities;
		m_hubs = hubs;
	}

	public String getName() { return m_name; }
	public String[] getModalities() { return m_modalities; }
	public String[] getHubs() { return m_hubs; }

	public String getBehavior() { return m_behavior; }
	public void setBehavior(String behavior) { m_behavior = behavior; }

	public String getModalityEditable() { return m_modalityEditable; }
	public void setModalityEditable(String editable) { m_modalityEditable = editable; }
	public String getModalityDefault() { return m_modalityDefault; }
	public void setModalityDefault(String modality) { m_modalityDefault = modality; }
	/** the modality chosen last, the default until one is chosen */
	public String getModalityCurrent() { return m_modalityCurrent != null ? m_modalityCurrent : m_modalityDefault; }
	/**
	 * Setting null makes getModalityCurrent return the default again. For example, with default A
	 * and current set to B it returns B, and after setModalityCurrent(null) it returns A.
	 */
	public void setModalityCurrent(String modality) { m_modalityCurrent = modality; }

	public String getStudyDateEditable() { return m_studyDateEditable; }
	public void setStudyDateEditable(String editable) { m_studyDateEditable = editable; }
	public String getStudyDateDefault() { return m_studyDateDefault; }
	public void setStudyDateDefault(String studyDate) { m_studyDateDefault = studyDate; }

	public String getHubEditable() { return m_hubEditable; }
	public void setHubEditable(String editable) { m_hubEditable = editable; }
	public String getHubDefault() { return m_hubDefault; }
	public void setHubDefault(String hub) { m_hubDefault = hub; }
	/** the hub chosen last, the default until one is chosen */
	public String getHubCurrent() { return m_hubCurrent != null ? m_hubCurrent : m_hubDefault; }
	/**
	 * As with the modality, null restores the fallback to getHubDefault.
	 */
	public void setHubCurrent(String hub) { m_hubCurrent = hub; }

	public boolean isAnyEditable() { return m_anyEditable; }
	public void setAnyEditable(boolean anyEditable) { m_anyEditable = anyEditable; }

	public PropertyHandler.StudyDateFieldsDescriptor getStudyDateFieldsDescriptor() { return m_studyDateFieldsDescriptor; }
	public void setStudyDateFieldsDescriptor(PropertyHandler.StudyDateFieldsDescriptor descriptor) { m_studyDateFieldsDescriptor = descriptor; }
}
