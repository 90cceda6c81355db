package ep.clients;

//////////////////////////////////////////////
//!!! The pages that a ScanTask has written !!!//
//////////////////////////////////////////////

public class ScanResult
{
	private String m_filename;
	private String m_fileext;
	private int m_num;

	/**
	 * @param filename the first page without extension, ending _0
	 */
	public ScanResult(String filename, String fileext, int num)
	{
		m_filename = filename;
		m_fileext = fileext;
		m_num = num;
	}

	/**
	 * There are only getters, so a ScanResult never changes after construction.
	 */
	public String getFilename() { return m_filename; }
	public String getFileext() { return m_fileext; }
	public int getNum() { return m_num; }
}
