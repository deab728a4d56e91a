package dk.melvania.dme.csl;

/**
 * A launch request of the gateway client (ECSL): open the url of an application in a web window
 * with the given skin.
 */
public class GatewayClientCommand {

	/**
	 * How the web window is dressed: a browser top bar, or a side bar with a start or home button.
	 */
	public enum SkinType {
		SkinTypeBrowser,
		SkinTypeStartButton,
		SkinTypeHomeButton
	}

	private final String id;
	private final String url;
	private final SkinType skinType;
	private final boolean enableAddFavourite;
	private final boolean skinBackButton;

	public GatewayClientCommand(String id, String url, SkinType skinType, boolean enableAddFavourite, boolean skinBackButton) {
		this.id = id;
		this.url = url;
		this.skinType = skinType == null ? SkinType.SkinTypeBrowser : skinType;
		this.enableAddFavourite = enableAddFavourite;
		this.skinBackButton = skinBackButton;
	}

	/** The launch id, used to tell the gateway which launch is active */
	public String getId() { return id; }

	public String getUrl() { return url; }

	public SkinType getSkinType() { return skinType; }

	/** The user may add the page to the favourites */
	public boolean getEnableAddFavourite() { return enableAddFavourite; }

	/** The side bar shows a home (back) button */
	public boolean getSkinBackButton() { return skinBackButton; }

	@Override
	public String toString() {
		return "GatewayClientCommand id=" + id + " url=" + url + " skin=" + skinType;
	}
}
