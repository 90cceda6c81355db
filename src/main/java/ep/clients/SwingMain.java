/*
 * Parses name=value command-line arguments into properties, reads the window geometry from them,
 * and opens the frame named by the task property: FileUploader, Scanner or StudyUploader, matched
 * without regard to case. Each frame receives the same properties and is shown, then sized, made
 * non-resizable and set to exit the program on close. Any other task value opens nothing.
 */
package ep.clients;

import java.util.Properties;

import javax.swing.JFrame;

/**
 * Entry point: creates (and displays) the frame for the task given on the
 * command line as name=value arguments.
 */
public class SwingMain
{
    public static void main(String[] args)
    {
    	Properties properties = new Properties();
    	
    	for(String param:args){
    		// Splits at the first equals sign, so a=b=c gives key a and value b=c; arguments
    		// without an equals sign or with nothing after it are dropped.
    		int pos = param.indexOf("=");
    		if(pos != -1 && param.length() > pos + 1 ){
    			properties.setProperty(param.substring(0, pos), param.substring(pos + 1));
    		}
    	}
    	
		int currentStartX;
		int currentStartY;
		int currentWidth;
		int currentHeight;
    	
    	String task = properties.getProperty("task");
    	
    	try{
    		// A missing or non-numeric value for any of the four throws NumberFormatException,
    		// which replaces all four with defaults.
    		currentStartX = Integer.parseInt(properties.getProperty("appStartX"));
    		currentStartY = Integer.parseInt(properties.getProperty("appStartY"));
    		currentWidth = Integer.parseInt(properties.getProperty("appWidth"));
    		currentHeight = Integer.parseInt(properties.getProperty("appHeight"));
    	}
    	catch (NumberFormatException e){
    		currentStartX = 100;
    		currentStartY = 100;
    		currentWidth = 1731;
    		currentHeight = 600;
			// The default size is written back so that frames reading appWidth and appHeight see
			// the same values.
			properties.setProperty("appWidth", String.valueOf(currentWidth));
			properties.setProperty("appHeight", String.valueOf(currentHeight));
    	}

    	if ("FileUploader".equalsIgnoreCase(task)){
    		FileUploader frame = new FileUploader(properties);
            frame.setVisible(true);
        	frame.setBounds(currentStartX, currentStartY, currentWidth, currentHeight);
    		frame.setResizable(false);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);            
    	}
    	else if ("Scanner".equalsIgnoreCase(task)){
    		Scanner frame = new Scanner(properties);
            frame.setVisible(true);
        	frame.setBounds(currentStartX, currentStartY, currentWidth, currentHeight);
        	frame.setResizable(false);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    	}
    	else if ("StudyUploader".equalsIgnoreCase(task)){
    		StudyUploader frame = new StudyUploader(properties);
            frame.setVisible(true);
        	frame.setBounds(currentStartX, currentStartY, currentWidth, currentHeight);
    		frame.setResizable(false);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);            
    	}
    }
    
}
