package Tables;

/**
 * Element type of GuiTable.mLicenses; nothing reads it.
 */
public class License
{
}
