/*
 * One stored guestbook entry or private message as Repository reads it. The fields are filled by
 * Repository inside this package; everything else reads them through the record-style accessors.
 * The nested records carry a stored picture, a stored comment and the values of a new submission.
 */
package de.peltalix.guestbook;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/** A guestbook entry with its picture and comments. */
public final class Entry {

    /** A stored picture: file name under public_dir, size in bytes, pixel dimensions. */
    public record Picture(String filename, long size, int width, int height) {}

    /** A stored comment of an entry. */
    public record Comment(long id, String name, String text, String host, ZonedDateTime date) {}

    /** The values of a submitted entry, before it is stored. */
    public record NewEntry(String name, String gender, String email, String url, String location,
      String comment, String host, String browser, long icq, String aim, boolean privateMessage) {}

    long id;
    String name;
    String gender;
    String email;
    String url;
    ZonedDateTime date;
    String location;
    String host;
    String browser;
    String comment;
    long icq;
    String aim;
    boolean visible;
    boolean privateMessage;
    /** null when the entry has no picture. */
    Picture picture;
    /** Filled by Repository in ascending comment order. */
    final List<Comment> comments = new ArrayList<>();

    public long id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String gender() {
        return gender;
    }

    public String email() {
        return email;
    }

    public String url() {
        return url;
    }

    public ZonedDateTime date() {
        return date;
    }

    public String location() {
        return location;
    }

    public String host() {
        return host;
    }

    public String browser() {
        return browser;
    }

    public String comment() {
        return comment;
    }

    public long icq() {
        return icq;
    }

    public String aim() {
        return aim;
    }

    public boolean visible() {
        return visible;
    }

    public boolean privateMessage() {
        return privateMessage;
    }

    public Picture picture() {
        return picture;
    }

    public List<Comment> comments() {
        return comments;
    }
}
