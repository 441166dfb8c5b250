/*
 * Holds one invitation entry read from an XML node: getData copies six named child elements into
 * the public fields, parsing two as integers and one as a boolean.
 */
package com.norlaza;

import org.dom4j.Element;
import org.dom4j.Node;

public class InvitationCode {
	
	public boolean             actived=false;
	public int                 libId;
	public String              libName;
	public String              code;
	public String              expiration;
	public int                 dailyBook;
	
	public static boolean exceedMaxBook(int nLibId)
	{
		return false;
	}
	
	/**
	 * Each child element must exist, since a missing one leaves a null Element and getStringValue
	 * then throws; non-numeric libraryid or dailybook text makes Integer.parseInt throw.
	 */
	void getData(Node node)
	{
		Element activation=(Element) node.selectSingleNode("activation");
		// parseBoolean yields true only for the text "true" in any letter case; any other text
		// gives false.
		actived=Boolean.parseBoolean(activation.getStringValue());
		Element libraryid=(Element) node.selectSingleNode("libraryid");
		libId=Integer.parseInt(libraryid.getStringValue());
		Element libraryname=(Element) node.selectSingleNode("libraryname");
		libName=libraryname.getStringValue();
		Element activationcode=(Element) node.selectSingleNode("activationcode");
		code=activationcode.getStringValue();
		Element expiration_date=(Element) node.selectSingleNode("expiration_date");
		expiration=expiration_date.getStringValue();
		Element dailybook=(Element) node.selectSingleNode("dailybook");
		dailyBook=Integer.parseInt(dailybook.getStringValue());
	}

    
}
