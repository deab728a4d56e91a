/*
 * Keeps the picture list of a synced item and converts it between the server's text form and
 * Picture objects. Server tags arrive through readServerResponse: an attachment_id tag is stored
 * as one pipe-separated string, while each tag_picture_id tag adds one Picture at once. readTags
 * has to run after those tags are read, because only then is the stored string split into
 * pictures. The resulting list feeds the outgoing attachment_id tag and the name lookup by id. It
 * also feeds addAttachmentsToProvider, which registers each picture with the global attachment
 * provider under this item.
 */
package dk.melvania.dme.data;

import dk.melvania.dme.G;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dme.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class DmeItemWithPicture extends DmeItemWithAttachment
{
    private static final String TAG = DmeItemWithAttachment.class.getSimpleName();
    private static final Logger logger = Logger.getLogger(TAG);

    private static final long serialVersionUID = 7468529038992202939L;
    /**
     * Raw pipe-separated IDs from the last attachment_id tag or from SettagID. It becomes pictures
     * only in readTags and stays "" when neither has set it.
     */
    private String tag_attachment_id = "";

    /**
     * Pictures in server order. A picture's position here becomes its index in
     * addAttachmentsToProvider, and readTags may swap in a new list.
     */
    private List<Picture> picture_ids = new ArrayList<Picture>();


    /**
     * @see dk.melvania.dme.data.DmeItemWithAttachment#hasAttachments()
     */
    @Override
    public boolean hasAttachments()
    {
        return !picture_ids.isEmpty();
    }

    @Override
    public void readTags()
    {
    	// Pictures from a non-empty tag_attachment_id replace the list; otherwise the pictures
    	// added from tag_picture_id tags are kept.
    	List<Picture> parsed = DmeItemWithPicture.tagsToAttachments(this);
    	if(!parsed.isEmpty())
    	{
    		this.picture_ids = parsed;
    	}

        super.readTags();
    }

    /**
     * Returns an attachment_id XML tag holding the pipe-separated attachment IDs
     * @see dk.melvania.dme.data.DmeItemWithAttachment#getPipedAttachmentsID()
     */
    @Override
    public String getPipedAttachmentsID()
    {
        // An item with no pictures sends no tag at all, rather than an empty attachment_id tag.
        if(!this.hasAttachments())
        {
            return "";
        }
        List<String> al = new ArrayList<String>();
        for(Picture attachment_id : this.picture_ids)
        {
        	// Each picture's current id is what goes out, so for pictures with ids 7 and 9 the tag
        	// holds 7|9.
        	al.add(attachment_id.getCurrentId());
        }
        StringBuffer sb = new StringBuffer();
        XmlUtil.appendXmlTag(sb, "attachment_id", getPiped(al));
        return sb.toString();
    }

    /**
     *
     * @param al items to combine
     * @return Combined string of all list items, divided by pipe (|) signs
     */
    public static String getPiped(List<String> al)
    {
        // A separator is added only once s has text, so an empty first element gives no leading
        // pipe: ["", "b"] gives "b", ["a", "b"] gives "a|b", and an empty list gives "".
        String s = "";
        for(String a : al)
        {
            if(s.length() != 0)
            {
                s += "|";
            }
            s += a;
        }
        return s;
    }

	@Override
    public int getNumberOfAttachments()
    {
        return picture_ids != null ? picture_ids.size() : 0;
	}

    public List<Picture> GetPictures()
    {
        if(picture_ids != null && !picture_ids.isEmpty())
            for(Picture pic : picture_ids) { }
        return picture_ids;
    }

    @Override
    public String getAttachmentNameByAttachmentId(String attachment_id)
    {
        if(picture_ids != null && !picture_ids.isEmpty())
        for(Picture pic : picture_ids)
        {
            // The first picture whose current id matches wins; no match, or an empty or null list,
            // gives "".
            if(pic.getCurrentId().equals(attachment_id))
            {
                return pic.getName();
            }
        }
        return "";
    }

    /**
     * Add attachments from current elements to attachment provider
     */
    @Override
    public void addAttachmentsToProvider()
    {
        // The size is read once. Each picture is tied to this item by id, parent type and list
        // position, and any provider entry with the picture's DME id is deleted before the picture
        // is added again.
        for (int i = 0, len = GetPictures().size(); i < len; i++)
        {
            Picture ac = GetPictures().get(i);

            ac.parentId = getDmeId();
            ac.parentType = parentType;
            ac.index = i;
            G.instance.getAttachmentProvider().delete(ac.getDmeId(), false);
            G.instance.getAttachmentProvider().add(ac);
        }
    }

    /**
     * Converts string of IDs separated by pipe to a list of pictures
     * @param a item whose tag_attachment_id is split
     */
    private static List<Picture> tagsToAttachments(DmeItemWithPicture a)
    {
    	List<Picture> res = new ArrayList<Picture>();
        if(StringUtil.isNullOrEmpty(a.tag_attachment_id))
        {
            return res;
        }

        // split takes a regex, so the pipe must be escaped. "a|b|c" gives three pictures and
        // "a||b" gives three with an empty middle id, while split drops trailing empty parts such
        // as the one in "a|b|".
        String[] values = a.tag_attachment_id.split("\\|");

        {
            for(int i = 0; i < values.length; i++)
            {
            	Picture att = new Picture();
            	att.pictureid = values[i];
            	res.add(att);
            }
        }
        return res;
    }

    @Override
    public void readServerResponse(String tagXml, String text)
    {
        // attachment_id keeps the whole string for readTags to split later, while tag_picture_id
        // adds its picture at once; any other tag goes to the superclass.
        if(tagXml.equals("attachment_id"))
        {
            tag_attachment_id = text;
        }
        else if(tagXml.equals("tag_picture_id"))
        {
        	Picture att = new Picture();
        	att.pictureid = text;
        	picture_ids.add(att);
        }
        else
        {
            super.readServerResponse(tagXml, text);
        }
    }

	/**
	 * Only sets the raw pipe-separated string; the picture list changes at the next readTags.
	 */
	public void SettagID(String tagid) {
		this.tag_attachment_id = tagid;
		
	}

}
