/*
 * Plain mutable record of an installed package's name, version code, version name and embeded
 * flag.
 */
package mobi.quadelia.bean;

public final class AppInfoBean
{
    public String packageName;
    public int versionCode;
    public String versionName;
    public boolean embeded;
}
