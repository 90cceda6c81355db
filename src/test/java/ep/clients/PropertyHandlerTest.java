/*
 * Tests the study date and time rules of PropertyPanel by building panels directly from a
 * DoctypeData and driving their text fields. The panel helper first creates Scanner.m_debugFrame
 * when it is null, so a DebugFrame exists before any panel is built. The tests read the scheduled
 * defaults, type out-of-range parts and call check, and read the hub when no hub list is given.
 */
package ep.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import org.junit.Test;

/** The study date/time rules of the property panel (and so of the dialog). */
public class PropertyHandlerTest {

	/**
	 * Builds a panel for an Image type with modality OT and an editable study date.
	 * studyDateDefault chooses the default rule, and the scheduled date and time are the values
	 * that rule may use.
	 */
	static PropertyPanel panel(String studyDateDefault, String scheduledDate, String scheduledTime) {
		if (Scanner.m_debugFrame == null) Scanner.m_debugFrame = new DebugFrame();
		DoctypeData data = new DoctypeData("Image", new String[] { "OT" }, null);
		data.setStudyDateEditable("yes");
		data.setStudyDateDefault(studyDateDefault);
		return new PropertyPanel(data, scheduledDate, scheduledTime, false);
	}

	@Test
	public void theScheduledDateAndTimeAreTheDefault() {
		// With the scheduled default, the panel returns the scheduled values unchanged: the date
		// as yyyyMMdd and the time as HHmmss.
		PropertyPanel panel = panel(PropertyHandler.STUDYDATE_SCHEDULED_COMMON, "20261201", "101500");
		assertEquals("20261201", panel.getStudyDate());
		assertEquals("101500", panel.getStudyTime());
	}

	@Test
	public void anHourOf25OrAMinuteOf60IsClearedAndRefused() {
		// With the empty default and no schedule, the date starts empty. The fields are found in
		// component order, which this test takes to be date, hour, minute and second.
		PropertyPanel panel = panel(PropertyHandler.STUDYDATE_EMPTY_ORIGINAL, "", "");
		List<JTextField> f = new ArrayList<>(); // date, hour, minute, second
		ScannerUploadOnlyTest.textFields(panel, f);
		assertEquals("", panel.getStudyDate());

		// Hour 25 is out of range, so check fails and clears only the hour field, leaving the
		// valid minute 30 as typed.
		f.get(1).setText("25"); f.get(2).setText("30");
		assertFalse(panel.check());
		assertEquals("", f.get(1).getText());
		assertEquals("30", f.get(2).getText());

		// Minute 60 and the non-numeric second are both cleared in one check while hour 9 stays,
		// so each field is validated on its own.
		f.get(1).setText("9"); f.get(2).setText("60"); f.get(3).setText("x");
		assertFalse(panel.check());
		assertEquals("9", f.get(1).getText());
		assertEquals("", f.get(2).getText());
		assertEquals("", f.get(3).getText());

		f.get(2).setText("5");
		// Hour 9, minute 5 and the cleared second give 090500: each part is padded to two digits
		// and the empty second counts as 00.
		assertTrue(panel.check());
		assertEquals("090500", panel.getStudyTime());
	}

	@Test
	public void anEditableHubWithoutAHubListIsLeftEmpty() {
		if (Scanner.m_debugFrame == null) Scanner.m_debugFrame = new DebugFrame();
		DoctypeData data = new DoctypeData("Image", new String[] { "OT" }, null);
		data.setHubEditable("yes");
		// A hub that is editable but has no hub list must give null after fill, not a chosen
		// entry.
		PropertyPanel panel = new PropertyPanel(data, "", "", true);
		panel.fill();
		assertNull(panel.getHub());
	}
}
