/*
 * Stores chat messages keyed by chat name in a SQLite table, with a 0/1 read flag on each message.
 * addMucMessage is the write path: it drops a message already stored under the same message id, or
 * with the same chat, sender and body near the same time. The read methods join messages with the
 * zenrovia_user table to show a username, substituting 'Zenrovia Admin' when no user matches.
 * Cursors are registered on one notification URI that notifyChange fires, and no write here fires
 * it. markThreadRead and the unread counts work through the read flag.
 */
package app.zenrovia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class ChatDatabase extends Database
{
  /**
   * TABLE_NAME is a compile-time constant, so using it ahead of its declaration still yields the
   * full table name.
   */
  private static final Uri NOTIFICATION_URI = Uri.parse("content://db/" + ChatDatabase.TABLE_NAME);

  public static final String TABLE_NAME = "chat_messages";
  public static final String ID         = "_id";
  public static final String MESSAGE_ID = "message_id";
  public static final String CHAT_NAME  = "chat_name";
  public static final String SENDER     = "sender";
  public static final String TIMESTAMP  = "timestamp";
  public static final String BODY       = "body";
  public static final String IS_READ    = "is_read";

  /**
   * Aliases produced by the aggregates in getAllChats; they are not table columns.
   */
  public static final String DERIVED_UNREAD_COUNT = "unread";
  public static final String ALIAS_TIME = "time";

  public static String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
      ID          + " INTEGER PRIMARY KEY, " +
      MESSAGE_ID  + " TEXT NOT NULL UNIQUE, " +
      CHAT_NAME   + " TEXT NOT NULL, " +
      SENDER      + " TEXT NOT NULL, " +
      TIMESTAMP   + " INTEGER NOT NULL, " +
      BODY        + " TEXT NOT NULL, " +
      IS_READ     + " INTEGER NOT NULL DEFAULT 0);";

  public ChatDatabase(Context context, SQLiteOpenHelper dbHelper) 
  {
    super(context, dbHelper);
  }

  /**
   * Returns the new row id, or -1 for a duplicate. The second check treats a message as a
   * duplicate if it has the same chat, sender and body with a timestamp strictly within 5000
   * either side. For example, timestamp 100000 matches stored values from 95001 to 104999, but not
   * 95000. The MESSAGE_ID pre-check keeps insertOrThrow from hitting the UNIQUE constraint in
   * sequential use.
   */
  public long addMucMessage(String message_id, String chatName, String sender, String text, boolean isRead, long timestamp)
  {
    SQLiteDatabase database = this.dbHelper.getWritableDatabase();
    // The same message may be received more than once: first check the
    //  message ID and, if no match, check the content.
    Cursor c = database.query(TABLE_NAME, null, 
        MESSAGE_ID + " = ?",
        ArrayUtils.toArray(message_id),
        null, null, null);
    int count = c.getCount();
    c.close();

    long rowId = -1;
    if (count != 0)
      // This is a duplicate message
      return rowId;

    // We don't have the message yet, let's check the content!
    c = database.query(TABLE_NAME, null, 
        CHAT_NAME + " = ? AND " + SENDER + " = ? AND " + BODY + " = ? AND " + TIMESTAMP + " < ? AND " + TIMESTAMP + " > ? ",
        ArrayUtils.toArray(chatName, sender, text, String.valueOf(5000 + timestamp), String.valueOf(timestamp - 5000)),
        null, null, null);
    count = c.getCount();
    c.close();

    if (count != 0)
      // This is a duplicate message
      return rowId;

    // Not a duplicate, it's safe to add it
    ContentValues v = new ContentValues();
    v.put(MESSAGE_ID, message_id);
    v.put(CHAT_NAME, chatName);
    v.put(SENDER, sender);
    v.put(BODY, text);
    v.put(IS_READ, isRead);
    v.put(TIMESTAMP, timestamp);
    rowId = database.insertOrThrow(TABLE_NAME, null, v);
    return rowId;
  }

  /**
   * Unread messages across all chats, in no specified order.
   */
  public Cursor getUnreadChatMessages()
  {
    SQLiteDatabase database = this.dbHelper.getReadableDatabase();
    Cursor c = database.query(TABLE_NAME, null,
        IS_READ + " = 0",
        null, null, null, null);
    c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
    return c;
  }

  /**
   * Counts unread message rows, not distinct chats.
   */
  public long getCountUnreadChats()
  {
  	long countUnreadChats = DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), ChatDatabase.TABLE_NAME, 
                                              ChatDatabase.IS_READ + "=0 ", null);
	  return countUnreadChats;
  }

    public void notifyChange()
    {
      context.getContentResolver().notifyChange(NOTIFICATION_URI, null);
    }
  
  public Cursor getAllChats()
  {
    SQLiteDatabase database = this.dbHelper.getReadableDatabase();
    // A user row joins when replacing the sender inside its jabber_id changes it, that is, when
    // jabber_id contains the sender text. For example, sender "ann" matches jabber_id "ann@host".
    // Rows are grouped per chat: time is the latest timestamp, unread is the number of rows with
    // is_read 0, and chats are listed with the most recent first.
    Cursor c = database.query(TABLE_NAME + " LEFT JOIN zenrovia_user ON replace(jabber_id, " + SENDER + ", \"\") != jabber_id",
        ArrayUtils.toArray(TABLE_NAME+"."+ID, CHAT_NAME, 
                      "COALESCE(username, 'Zenrovia Admin') AS username", 
                      SENDER, "avatar_url", BODY, IS_READ, 
                      "max(" + TIMESTAMP + ") as " + ALIAS_TIME, "sum(1 - " + IS_READ + ") as " + DERIVED_UNREAD_COUNT), 
        null, null, CHAT_NAME, null, ALIAS_TIME + " DESC");
    c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
    return c;
  }

   public Cursor getChatMessages(String chatName)
  {
    SQLiteDatabase database = this.dbHelper.getReadableDatabase();
    // The chat name is lowercased before binding, while addMucMessage stores the name as given. So
    // "Team" finds only rows stored as "team". Messages are returned oldest first.
    Cursor c = database.rawQuery(
             "SELECT * FROM " + TABLE_NAME
             + " LEFT JOIN zenrovia_user"
             + " ON replace(jabber_id"
             + ", " + SENDER + ", \"\") != jabber_id"
             + " WHERE " + CHAT_NAME + " = ?"
             + " ORDER BY " + TIMESTAMP + " asc",
        ArrayUtils.toArray(chatName.toLowerCase()));
    c.setNotificationUri(context.getContentResolver(), NOTIFICATION_URI);
    return c;
  }

  public void markThreadRead(String chatName)
  {
    SQLiteDatabase database = this.dbHelper.getWritableDatabase();
    ContentValues v = new ContentValues();
    v.put(IS_READ, true);
    // Exact, case-sensitive name match; only rows still unread are rewritten.
    database.update(TABLE_NAME, v, IS_READ + " = 0 AND " + CHAT_NAME + " = ?", ArrayUtils.toArray(chatName));
  }

  public List<String> getParticipants(String chatName)
  {
    SQLiteDatabase database = this.dbHelper.getReadableDatabase();
    // Grouped by sender, so each distinct sender gives one name. Unmatched senders appear as
    // 'Zenrovia Admin'. The order of names is not specified.
    Cursor c = database.query(TABLE_NAME + " LEFT JOIN zenrovia_user ON replace(jabber_id, " + SENDER + ", \"\") != jabber_id",
                                           ArrayUtils.toArray("COALESCE(username,'Zenrovia Admin') AS username"),
                                           CHAT_NAME + " = ?", ArrayUtils.toArray(chatName),
                                           SENDER, null, null);
    List<String> items = new ArrayList<>(c.getCount());
    int nameIndex = c.getColumnIndexOrThrow("username");
    while (c.moveToNext()) {
      items.add(c.getString(nameIndex));
    }
    c.close();
    return items;
  }

   public long countMessagesInMuc(String chatName)
  {
    SQLiteDatabase database = this.dbHelper.getReadableDatabase();
    String [] params = { chatName };
    // Counts the rows by fetching them; the chat name must match exactly.
    Cursor c = database.query(TABLE_NAME, null, CHAT_NAME + " = ?", params, null, null, null);
    int result = c.getCount();
    c.close();
    return result;
  }

  public Cursor getChatMessage(long threadMessageId)
  {
    SQLiteDatabase database = this.dbHelper.getReadableDatabase();
    // Unlike the other queries, this cursor gets no notification URI. The caller must close it.
    Cursor c = database.query(TABLE_NAME + " LEFT JOIN zenrovia_user ON replace(jabber_id, " + SENDER + ", \"\") != jabber_id", 
                                           ArrayUtils.toArray("COALESCE(username,'Zenrovia Admin') AS username", CHAT_NAME, SENDER, BODY),
                                           TABLE_NAME + "." + ID + " = ?", 
                                           ArrayUtils.toArray(String.valueOf(threadMessageId)), 
                                           SENDER, null, null);
    return c;
  }

  /**
   * Formats with the default locale and time zone, as day/month/year and 24-hour time. For
   * example, 0 in a UTC zone gives "01/01/1970 00:00:00".
   */
  public static CharSequence createDate(long time)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(time);
    Date itemDate = calendar.getTime();
    SimpleDateFormat itemDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    String result = itemDateFormat.format(itemDate);
    return result;
  }
}
