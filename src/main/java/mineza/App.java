/*
 * Declares the host services the rest of the code calls back into: fonts, file dialogs, yes/no and
 * choice prompts, error messages, URL lookup, saving data, resource libraries and script
 * execution.
 */
package mineza;

import ixsarex.Resource;
import java.awt.Font;
import java.net.URL;

/**
* Application interface.
*/
public interface App {
    public Font getFont();
    public String openFileDlg(String filter, String ext, boolean save);
    public boolean yesNoText(String text);
    public void errText(String text);
    public String inputChoice(String text, String choices);
    public URL getURL(String path);
    public void saveData(String ext, String filename, StringBuffer sb);
    public Resource fetchResourceLibrary(String libid);
    public void executeScript(String[] script, Object[] printargs, String printfile);
}
