/*
 * Mutable record of an app tracked locally, plus two groups of int constants for its download and
 * lifecycle states.
 */
package mobi.quadelia.db;

public final class LocalAppBean
{
    public String name;
    public int grade;
    public int size;
    public String iconUrl;
    public String share;
    public String version;
    public String apkUrl;
    public String apkPackage;
    public String apkName;
    public int status;
    public int appId;

    public static final class AppDownloadStatus
    {
        public static final int DOWNLOAD_INPRGORESS = 0;
        public static final int DOWNLOAD_PAUSED = 1;
    }

    /**
     * Values run from 1 to 4, so an unset status field (0) matches none of them.
     */
    public static final class AppStatusType
    {
        public static final int STATUS_DOWNLOADED = 1;
        public static final int STATUS_DOWNLOADING = 2;
        public static final int STATUS_INSTALLED = 3;
        public static final int STATUS_UPDATABLE = 4;
    }
}
