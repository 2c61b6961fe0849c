/**
 * The id of the applet's current selection, kept so the same selection can be sent again.
 */
public class AppletState
{
	/**
	 * Package-visible so callers assign it directly; getId only reads it back.
	 */
	int id;

	int getId()
	{
		return id;
	}
}
