/*
 * Holds the integer request codes, the intent extra keys and the action names that arrive from the
 * JavaScript side. The constants carry no behavior of their own, and changing a string here
 * changes which calls PluginCompress accepts.
 */
package cordova.plugin.meltanor.compress;

/**
 * Request codes and action names for the plugin; COMPRESS and DELETE are the actions
 * PluginCompress.execute compares against.
 */
public class Const {
    public static final int CROP_COMPLETED = 5;
    public static final int EVENT_OPEN_ACTIVITY_FOR_PDF = 3;
    public static final int GET_FILES_ACTION = 7;
    public static final String IMAGE_URI_EXTRA = "imageUriExtra";
    public static final int OPEN_CAMERA = 2;
    public static final int PDF_COMPLETED = 6;
    public static final String PDF_URI_EXTRA = "pdfUriExtra";
    public static final int PICK_PDF_REQUEST = 4;
    public static final String SCANNED_RESULT = "scannedResult";
    public static final int START_COMPRESS = 8;
    /**
     * These strings must match exactly, with case, the action names the JavaScript caller sends.
     */
    public static final String COMPRESS = "compress";
    public static final String DELETE = "delete";
    public static final String GET_FILES = "getFiles";
    public static final String START = "start";
}
