package com.milerel.logbook.activity.controller;

/**
 * Plain holder for one slider message. Title and text may hold HTML, which SliderQueue converts to
 * plain text when shown. The no-argument constructor leaves title and text null and type and
 * subType 0.
 */
public class SliderItem
{


    private String title;                                       // Заголовок сообщения
    private String text;                                        // Текст сообщения
    private int type;                                   		// Тип сообщения
    private int subType;                                        // Подтип сообщения


    /**
     * Slider Item constructor
     */
    public SliderItem()
    {
    }


    /**
     * Slider Item constructor
     * @param title				Content title
     * @param text   	        Content text
     * @param type  	        Content type
     * @param subType     	    Content sub-type
     */
    public SliderItem(String title, String text, int type, int subType)
    {
        // Values are stored as given, with no null or range check.
        setTitle(title);
        setText(text);
        setType(type);
        setSubType(subType);
    }


    /**
     * Set content title
     * @param title Content title
     */
    public void setTitle(String title)
    {
        this.title = title;
    }


    /**
     * Gets alert content title
     * @return Service alert title
     */
    public String getTitle()
    {
        return title;
    }


    /**
     * Set content text
     * @param text Content text
     */
    public void setText(String text)
    {
        this.text = text;
    }


    /**
     * Gets alert content text
     * @return Service alert text
     */
    public String getText()
    {
        return text;
    }


    /**
     * Set content type
     * @param type Content type
     */
    public void setType(int type)
    {
        this.type = type;
    }


    /**
     * Gets alert content type
     * @return Service alert type
     */
    public int getType()
    {
        return type;
    }


    /**
     * Set content sub-type
     * @param subType Content sub-type
     */
    public void setSubType(int subType)
    {
        this.subType = subType;
    }


    /**
     * Gets alert content sub-type
     * @return Service alert sub-type
     */
    public int getSubType()
    {
        return subType;
    }

}
