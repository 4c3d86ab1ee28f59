package mobi.quadelia.sdk;

/**
 * 订单信息, built by the game and passed to enterPay.
 */
public class J7Order {
	private int productId;
	private int productPrice;
	private String serial;
	private String productName;
	private String description;
	private String productCurrency;

	public J7Order() {
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	/** Price in fen (1/100 yuan); 0 or less is refused by enterPay. */
	public int getProductPrice() {
		return productPrice;
	}

	public void setProductPrice(int productPrice) {
		this.productPrice = productPrice;
	}

	/** The game's own order number. */
	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getProductCurrency() {
		return productCurrency;
	}

	public void setProductCurrency(String productCurrency) {
		this.productCurrency = productCurrency;
	}
}
