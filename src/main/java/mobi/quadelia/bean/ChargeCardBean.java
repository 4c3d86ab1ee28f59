/*
 * Mutable holder for one charge card type. Values go in and out only through getters and setters,
 * which do no checks. Lengths, formats, sort order and display mode are stored side by side, and
 * nothing here ties a format string to its length limit.
 */
package mobi.quadelia.bean;

public class ChargeCardBean
{
    private int cardId;     // 卡类型ID
    private int type;       // 类型
    private String name;    // 卡名
    private String supportAmount;   // 支持面值
    private int cardNoLimit;    // 卡号长度
    private int cardPwdLimit;   // 密码长度
    private int cardIcon;    // 图标
    private int sort;       // 排序
    private int displayMode;    // 显示方式
    private String cardNoFormat;    // 卡号格式
    private String cardPwdFormat;    // 密码格式
    private String spType;      //供应商

    public int getCardId()
    {
        return cardId;
    }

    public int getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public String getSupportAmount()
    {
        return supportAmount;
    }

    public int getCardNoLimit()
    {
        return cardNoLimit;
    }

    public int getCardPwdLimit()
    {
        return cardPwdLimit;
    }

    public int getCardIcon()
    {
        return cardIcon;
    }

    public void setCardId(int cardId)
    {
        this.cardId = cardId;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setSupportAmount(String supportAmount)
    {
        // Kept as one string; this class does not split it into separate amounts.
        this.supportAmount = supportAmount;
    }

    /**
     * Any int is accepted, including zero or negative lengths.
     */
    public void setCardNoLimit(int cardNoLimit)
    {
        this.cardNoLimit = cardNoLimit;
    }

    public void setCardPwdLimit(int cardPwdLimit)
    {
        this.cardPwdLimit = cardPwdLimit;
    }

    public void setCardIcon(int cardIcon)
    {
        this.cardIcon = cardIcon;
    }

    public int getSort()
    {
        return sort;
    }

    public int getDisplayMode()
    {
        return displayMode;
    }

    /**
     * Only stores the value; this class never orders cards itself.
     */
    public void setSort(int sort)
    {
        this.sort = sort;
    }

    public void setDisplayMode(int displayMode)
    {
        this.displayMode = displayMode;
    }

    public String getSpType()
    {
        return spType;
    }

    /**
     * Null is accepted and returned unchanged.
     */
    public void setSpType(String spType)
    {
        this.spType = spType;
    }

    public String getCardNoFormat()
    {
        return cardNoFormat;
    }

    public String getCardPwdFormat()
    {
        return cardPwdFormat;
    }

    /**
     * Stored verbatim; no pattern is compiled or checked here.
     */
    public void setCardNoFormat(String cardNoFormat)
    {
        this.cardNoFormat = cardNoFormat;
    }

    public void setCardPwdFormat(String cardPwdFormat)
    {
        this.cardPwdFormat = cardPwdFormat;
    }
}
