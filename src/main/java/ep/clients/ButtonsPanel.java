package ep.clients;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Builds one of four button layouts chosen by type; buttons are later found again by their
 * component name, so each NAME_ constant doubles as a lookup key.
 */
public class ButtonsPanel extends JPanel {

    public static final String COMMAND_FLIPX = "command_flipx";
    public static final String COMMAND_FLIPY = "command_flipy";
    public static final String COMMAND_ROTATE90 = "command_rotate90";
    public static final String COMMAND_ROTATE270 = "command_rotate270";
    public static final String COMMAND_INVERT = "command_invert";
    public static final String COMMAND_DELETE = "command_delete";
    public static final String COMMAND_SCAN = "command_scan";
    public static final String COMMAND_DONE = "command_done";
    public static final String COMMAND_CANCEL = "command_cancel";
    public static final String COMMAND_UNCROP = "command_uncrop";
    public static final String COMMAND_RESET = "command_reset";
    public static final String COMMAND_SAVE = "command_save";
    public static final String COMMAND_PROPS = "command_props";
    public static final String COMMAND_BROWSE = "command_browse";

    public static final String NAME_FLIPX = "Flip X";
    public static final String NAME_FLIPY = "Flip Y";
    public static final String NAME_ROTATE90 = "Rotate Right";
    public static final String NAME_ROTATE270 = "Rotate Left";
    public static final String NAME_INVERT = "Invert";
    public static final String NAME_DELETE = "Delete";
    public static final String NAME_DONE = "Done";
    public static final String NAME_CANCEL = "Cancel";
    public static final String NAME_RESET = "Reset";
    public static final String NAME_CROP = "Crop";
    public static final String NAME_SCAN = "Scan More Images";
    public static final String NAME_UNCROP = "Uncrop";
    public static final String NAME_SAVE = "Save";
    public static final String NAME_PROPERTY = "Show Properties";
    public static final String NAME_BROWSE = "SCANNER_APPLET_BROWSE";

    public static final String TYPE_TOP = "top";
    public static final String TYPE_TOP_UPLOAD = "topupload";
    public static final String TYPE_DONE = "done";
    public static final String TYPE_CANCEL = "cancel";

    public static final int BOTTOM_YSIZE = 50;

    private static final long serialVersionUID = -6607776305190041303L;

    /**
     * Constructs ButtonsPanel instance.
     *
     * @param actListener  action listener.
     * @param itemListener item listener (for toggle button).
     * @param showSave     <code>true</code> if "save" button shall be added.
     * @param type         type of button panel to be used.
     */
    ButtonsPanel(ActionListener actListener, ItemListener itemListener, boolean showSave, String type) {
        // TYPE_DONE and TYPE_CANCEL each hold a single button. Done starts disabled and Cancel
        // starts enabled.
        if (TYPE_DONE.equals(type)) {
            setLayout(new GridLayout(1, 1, 5, 5));
            addButton(
                    actListener,
                    NAME_DONE,
                    LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_SUBMIT"),
                    COMMAND_DONE,
                    false,
                    "done_swing.png");
            setBorder(BorderFactory.createEmptyBorder());
        } else if (TYPE_CANCEL.equals(type)) {
            setLayout(new GridLayout(1, 1, 5, 5));
            addButton(
                    actListener,
                    NAME_CANCEL,
                    LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_CANCEL"),
                    COMMAND_CANCEL,
                    true,
                    "cancel_swing.png");
            setBorder(BorderFactory.createEmptyBorder());
        } else if (TYPE_TOP_UPLOAD.equals(type)) {
            setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
            // Browse button for choosing a file to upload
            final JButton button = new JButton(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_BROWSE"));
            // This button's component name is the localized message, not the NAME_BROWSE constant,
            // so enableButton must be given that message to find it.
            button.setName(LocalizedHandler.getSimpleMessage(NAME_BROWSE));
            button.setToolTipText(LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_UPLOAD"));
            button.setActionCommand(COMMAND_BROWSE);
            button.addActionListener(actListener);
            button.setEnabled(true);
            button.setForeground(Color.WHITE);
            button.setBackground(new Color(109, 197, 219));
            button.setBorderPainted(false);
            button.setFocusPainted(false);
            add(button);
        } else {
            // With a nonzero row count GridLayout ignores the column count, so the 11 or 12
            // buttons always share one row.
            setLayout(new GridLayout(1, 11, 5, 5));
            setBorder(BorderFactory.createLineBorder(Color.WHITE, 5));
            setBackground(Color.WHITE);

            // The image buttons start disabled; enableImageButtons switches them on together.
            addButton(actListener, NAME_FLIPX, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_FLIPX"), COMMAND_FLIPX, false, "flipvertical.png");
            addButton(actListener, NAME_FLIPY, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_FLIPY"), COMMAND_FLIPY, false, "fliphoriztonal.png");
            addButton(actListener, NAME_ROTATE90, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_ROTATE90"), COMMAND_ROTATE90, false, "rotateright.png");
            addButton(actListener, NAME_ROTATE270, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_ROTATE270"), COMMAND_ROTATE270, false, "rotateleft.png");
            addButton(actListener, NAME_INVERT, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_INVERT"), COMMAND_INVERT, false, "invert.png");
            // Crop is a toggle, so it reports through the item listener and carries no action
            // command.
            addToggleButton(itemListener, NAME_CROP, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_CROP"), false, "crop.png");
            addButton(actListener, NAME_UNCROP, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_UNCROP"), COMMAND_UNCROP, false, "undocrop.png");
            addButton(actListener, NAME_RESET, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_RESET"), COMMAND_RESET, false, "resetscan.png");
            addButton(actListener, NAME_DELETE, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_DELETE"), COMMAND_DELETE, false, "deletescan.png");
            addButton(actListener, NAME_SCAN, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_SCAN"), COMMAND_SCAN, false, "addscan.png");
            if (showSave) {
                addButton(actListener, NAME_SAVE, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_SAVE"), COMMAND_SAVE, false, "savescan.png");
            }

            addButton(actListener, NAME_PROPERTY, LocalizedHandler.getSimpleMessage("SCANNER_APPLET_TOOLTIP_PROPERTY"), COMMAND_PROPS, false, "edit.png");
        }
    }

    /**
     * Enables or disables toolbar buttons.
     *
     * @param enable <code>true</code> if buttons shall be enabled.
     */
    public void enableImageButtons(boolean enable) {
        // Names missing from this panel are skipped. Examples are Save when showSave was false, or
        // any name on a Done or Cancel panel. Uncrop, Scan and Show Properties are never changed
        // here.
        enableButton(NAME_DELETE, enable);
        enableButton(NAME_SAVE, enable);
        enableButton(NAME_FLIPX, enable);
        enableButton(NAME_FLIPY, enable);
        enableButton(NAME_INVERT, enable);
        enableButton(NAME_RESET, enable);
        enableButton(NAME_ROTATE90, enable);
        enableButton(NAME_ROTATE270, enable);
        enableButton(NAME_CROP, enable);
    }

    /**
     * Enables or disables one of toolbar buttons.
     *
     * @param name   button name (text on it).
     * @param enable <code>true</code> if button name shall be enabled.
     */
    public void enableButton(String name, boolean enable) {
        // Matches on the component name, not the visible text, so icon buttons can still be found.
        // The name must be non-null, and every component with that name is changed.
        Component[] parts = getComponents();
        for (int i = 0; i < parts.length; i++) {
            if (name.equals(parts[i].getName())) {
                parts[i].setEnabled(enable);
            }
        }
    }

    /**
     * Constructs and adds new button.
     *
     * @param listener listener to be fired on button action.
     * @param name     button name (text on button).
     * @param tooltip  button tooltip.
     * @param command  cnd to be passed to listener
     */
    public void addButton(ActionListener listener, String name, String tooltip, String command) {

        // Always creates an enabled text button with no icon.
        addButton(listener, name, tooltip, command, true, null);
    }

    /**
     * Creates icon for the button with the <code>name</code>
     * @param name name of the icon.
     * @return icon with <code>name</code> name.
    * */
    public ImageIcon createIcon(String name)
    {
        // Returns null for a null name, a resource missing under /ep/images/, a read failure, or
        // data ImageIO cannot decode. Callers then fall back to a text button.
        if (name!=null) {
            Image image= null;

            URL imgURL = this.getClass().getResource("/ep/images/"+name);
            if (imgURL==null){
                Scanner.m_debugFrame.append("Created image URL for button is NULL!!! - name:"+name);
                return null;
            }

            try {
                image = ImageIO.read(imgURL);
            } catch (IOException e) {
                Scanner.m_debugFrame.append("Exception in image creation:"+Helper.throwable2String(e));
                return null;
            }
            // ImageIO.read returns null rather than throwing when no registered reader accepts the
            // data.
            if (image==null){
                Scanner.m_debugFrame.append("Created image for button is NULL!!! - name:"+name);
                return null;
            }


            return new ImageIcon(image);
        }
        return null;
    }

    /**
     * Constructs and adds new button.
     *
     * @param listener  listener to be fired on button action.
     * @param name      button name (text on button).
     * @param tooltip   button tooltip.
     * @param command   command to be passed to listener
     * @param enable    <code>true</code> if button shall be enabled.
     * @param imageName name of the button icon, or <code>null</code> for a text button.
     */
    public void addButton(ActionListener listener, String name, String tooltip, String command, boolean enable, String imageName) {
        ImageIcon icon=null;
        if (imageName!=null)
            icon = createIcon(imageName);

        JButton button;
        // An icon button shows no text. The name survives only as the component name used for
        // lookups.
        if (icon!=null){
            button = new JButton(icon);
        }
        else
            button =  new JButton(name);

        button.setName(name);
        button.setToolTipText(tooltip);
        button.setActionCommand(command);
        button.addActionListener(listener);
        button.setEnabled(enable);

        button.setBorderPainted(false);
        // Only Done and Cancel get the filled white-on-blue look; every other button is left
        // transparent so the panel background shows through.
        if (COMMAND_DONE.equals(command)||COMMAND_CANCEL.equals(command)) {
            button.setForeground(Color.WHITE);
            button.setBackground(new Color(109, 197, 219));
            button.setFocusPainted(false);
        }
        else{
            button.setOpaque(false);
        }
        add(button);
    }

    /**
     * Adds toggled button.
     *
     * @param listener  listener to be fired on button action.
     * @param name      button name (text on button).
     * @param tooltip   button tooltip.
     * @param enable    <code>true</code> if button shall be enabled.
     * @param imageName name of the button icon.
     */
    void addToggleButton(ItemListener listener, String name, String tooltip, boolean enable, String imageName) {
        // Unlike addButton, this passes imageName straight to createIcon, and a null name also
        // yields a text toggle.
        ImageIcon icon = createIcon(imageName);
        JToggleButton button;
        if (icon!=null){
            button = new JToggleButton(icon);
        }
        else
            button =  new JToggleButton(name);

        button.setName(name);
        button.setToolTipText(tooltip);
        button.addItemListener(listener);
        button.setEnabled(enable);

        button.setBorderPainted(false);
        button.setOpaque(false);

        add(button);
    }

    /**
     * Sets toggle's state.
     *
     * @param name         button name (text on button).
     * @param isSelected  <code>true</code> if toggle shall be marked as 'selected'.
     */
    void setToggleState(String name, boolean isSelected) {
        // The name must belong to a toggle button. Any other component with that name fails the
        // cast with a ClassCastException.
        Component[] parts = getComponents();
        for (int i = 0; i < parts.length; i++) {
            if (name.equals(parts[i].getName())) {
                JToggleButton button = (JToggleButton) parts[i];
                button.setSelected(isSelected);
            }
        }
    }
}
