package ep.clients;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JTextField;

/////////////////////////////////////////////////////////////////////////////
//!!! Date field: shows MM/DD/YYYY, gives the date as yyyymmdd ("" if none) !!!//
/////////////////////////////////////////////////////////////////////////////

public class JCalendarField extends JTextField
{
	private static final long serialVersionUID = 1L;

	public JCalendarField()
	{
		super(10);
	}

	/** @param date yyyymmdd, or "" for no date */
	public void setValue(String date)
	{
		if (date == null || date.length() != 8)
			setEmpty();
		else
			setValue(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1,
					Integer.parseInt(date.substring(6, 8)));
	}

	/** @param month begins from 0 */
	public void setValue(int year, int month, int day)
	{
		setText(Helper.formatHumanReadableDate(year, month, day));
	}

	public void setEmpty()
	{
		setText("");
	}

	/** @return yyyymmdd, or "" when the field holds no valid date */
	public String getInternalDate()
	{
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
		format.setLenient(false);
		try
		{
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(format.parse(getText().trim()));
			return Helper.formatDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		}
		catch (ParseException e)
		{
			return "";
		}
	}
}
