/*
 * Callback contract for showing a plain message or an error with its exception.
 */
package gui;

public interface ExternalUI {

    public void showMsg(String msg);

    public void showError(String msg, Exception e);

}
