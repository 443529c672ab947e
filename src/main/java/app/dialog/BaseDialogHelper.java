package app.dialog;

/** Base of the app's dialog helpers. */
public abstract class BaseDialogHelper {
}
