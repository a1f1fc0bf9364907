/*
 * Tracks the people whose positions are shared, each with a PoiFriend marker holding its id, name,
 * time and coordinates. All instances live in one static list: the constructor adds a friend or
 * replaces the one with the same id. Each add, remove, visibility change or color change rewrites
 * the whole list into the configuration value positionSharing.friendsList. loadFriendsList
 * rebuilds the list from that value, and update moves a listed friend's marker when a position
 * arrives for its id.
 */
package com.ralrovik.ralrovik.positionsharing;

import android.graphics.Color;

import com.ralrovik.ralrovik.RalroVikFactory;
import com.ralrovik.libator.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class PositionsharingFriend
{
    private static final String CLASS_NAME = PositionsharingFriend.class.getName();

    /**
     * Shared by all instances; getFriends returns this same list object, and changes made through
     * it are not saved.
     */
    private static final List<PositionsharingFriend> friends = Collections.synchronizedList(new Vector<PositionsharingFriend>());

    public static final String BROADCAST_ACTION = "com.ralrovik.ralrovik.positionsharingFriendsSelected";
    
    private String id = null;
	private String name = "";

	private boolean visible = true;

	private final boolean loaded = false;

	private final PoiFriend poi;

	public boolean isLoaded()
	{
		return loaded;
	}

	public PositionsharingFriend(final String pFriendId, final String pName, final boolean pVisible)
	{
		// Must come before setId and setName, which forward their values to the marker.
		poi = new PoiFriend();
		setId(pFriendId);
		setName(pName);

        boolean found = false;
		// A friend built with a known id takes the old friend's index, so ids stay unique and the
		// saved order stays stable.
		for (int i = 0; i < friends.size(); i++)
        {
            final PositionsharingFriend friend  = friends.get(i);
            if (friend.getId().equals(pFriendId))
            {
                found = true;
                friends.set(i, this);
                Logger.debug(CLASS_NAME, "PositionsharingFriends", "readded at: " + i);
                break;
            }
        }
        if (!found)
        {
            Logger.debug(CLASS_NAME, "PositionsharingFriends", "added");
            friends.add(this);
        }
		// Runs after the list insert, so the save inside setVisible already includes this friend.
		setVisible(pVisible);

		saveFriendsList();
	}


	public String getName() {
		return this.name;
	}

	public void setName(String pName) {
		this.name = pName;
		poi.setName(pName);
	}

	public String getId() {
		return this.id;
	}

	private void setId(String pId) {
		this.id = pId;
		poi.setIdentifier(pId);
	}

	public boolean isVisible() {
		return this.visible;
	}

	public void setVisible(boolean pVisible) {
		this.visible = pVisible;
		saveFriendsList();
	}

	public static void loadFriendsList()
	{

        final String configOld = RalroVikFactory.getInstance().getConfig().getValue("positionSharing.friendsList");

		if ((configOld != null) && (configOld.length() > 0))
		{
			// Entries are split on " | " and fields on "|", matching saveFriendsList; this reads
			// back correctly only when ids and names contain no "|". Example: "a1|Home|false|-256
			// | b2" gives a hidden friend with color -256, and a visible friend b2 named "Friend"
			// in the default color.
			final String[] friendEntries = configOld.split(" \\| ");

			for (final String friendEntry : friendEntries) {


                final String[] parts = friendEntry.split("\\|");

                // split drops trailing empty strings, so an entry made only of "|" characters
                // yields no parts and is skipped.
                if (parts.length == 0) {
                    continue;
                }

                final String id = parts[0];
                final String name = parts.length > 1 ? parts[1] : "Friend";
                final boolean visible = parts.length <= 2 || (parts[2]  != null &&  parts[2].equals("true")) ;

                final PositionsharingFriend friend = new PositionsharingFriend(id,  name, visible);

                // The color is set after construction, so each friend is first saved with the
                // default color; a color that is not an int is logged and the default stays.
                if (parts.length > 3) {
                    try {
                        final int color = Integer.parseInt(parts[3] );
                        friend.setColor(color);


                    } catch (final Exception e) {
                        Logger.warn(CLASS_NAME, "loadFriendsList", e);
                    }
                }
            }
        }
		else
			Logger.info(CLASS_NAME, "loadFriendsList", "no old PositionsharingFriends");

		Logger.info(CLASS_NAME, "loadFriendsList", "entries: " + friends.size());
	}

	public int getColor() {
		return this.color;
	}

	public void setColor(int pColor) {
		this.color = pColor;
		saveFriendsList();
	}

	/**
	 * Field initializers run before the constructor body, so yellow is already in place when the
	 * constructor saves.
	 */
	private int color = Color.YELLOW;


	public static void saveFriendsList()
	{
		StringBuffer sb = new StringBuffer(1024);

		for (PositionsharingFriend friend : friends)
        {
			if (sb.length() > 0) sb.append(" | ");

			sb.append(friend.getId());
			sb.append("|");
			sb.append(friend.getName());
			sb.append("|");
			sb.append(friend.isVisible());
			sb.append("|");
			sb.append(friend.getColor());
		}

		Logger.info(CLASS_NAME, "saveFriendsList", "save: " + sb);

		RalroVikFactory.getInstance().getConfig().setValue("positionSharing.friendsList", sb.toString(), true);
	}


	public void setTime(String pTimeSeconds)
	{
		try
		{
			// The text holds seconds and the marker takes milliseconds: "90" becomes 90000. Text
			// that is not a whole number leaves the marker's time unchanged.
			setTime(Long.parseLong(pTimeSeconds) * 1000);
		}
		catch (final Exception e)
		{
			// unparsable time is ignored
		}

	}

	public void setTime(long pTime)
	{
		poi.setTime(pTime);
	}

	public void setLatitude(double pLat)
	{
		poi.setLatitude(pLat);


	}

	public void setLongitude(double pLon)
	{
		poi.setLongitude(pLon);

	}

	public final PoiFriend getPosition() {
		return poi;
	}

	public static List<PositionsharingFriend> getFriends() {
		return friends;
	}

	public String toString()
	{
		return getName();
	}


	public static void remove(final PositionsharingFriend pFriend)
    {
        friends.remove(pFriend);
		saveFriendsList();

	}

	public static boolean update(final String pPerson, final String pLatitude, final String pLongitude, final String pTime)
	{
	    if (pPerson == null) return false;

		try
		{
            for (PositionsharingFriend friend  : friends)
            {
                if (pPerson.equals(friend.getId()))
                {
                    // Only the first friend with a matching id is updated. A bad latitude changes
                    // nothing, but a bad longitude leaves the new latitude with the old longitude;
                    // both cases return false.
                    friend.setLatitude(Double.parseDouble(pLatitude));
                    friend.setLongitude(Double.parseDouble(pLongitude));
                    friend.setTime(pTime);

                    Logger.debug(CLASS_NAME, "update", "friend "  + pPerson + " found");
                    return true;
                }
            }
		}
		catch (final Exception e)
		{
			Logger.warn(CLASS_NAME, "update", e);
		}


		// if nothing found before
		return false;

	}

}
