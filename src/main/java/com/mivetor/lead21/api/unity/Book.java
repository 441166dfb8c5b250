/*
 * A plain serializable record for one book. fromJson fills it from a JSON object, and Lead21ORM
 * stores it in a table with one column per field. All fields are public and mutable.
 */
package com.mivetor.lead21.api.unity;

import java.io.Serializable;

import org.json.JSONObject;

public class Book implements Serializable {
    public long bookId;
    public String title;
    public String cnTitle;
    public String fileId;
    public int grade;
    public int unit;
    public String theme;

    public int sort;
    public String level;
    public String type;
    public String srNo;

    @Override
    public String toString() {
        return "Book{" +
                "bookId=" + bookId +
                ", title='" + title + '\'' +
                ", cnTitle='" + cnTitle + '\'' +
                ", fileId='" + fileId + '\'' +
                ", grade=" + grade +
                ", unit=" + unit +
                ", theme='" + theme + '\'' +
                ", sort=" + sort +
                ", level='" + level + '\'' +
                ", type='" + type + '\'' +
                ", srNo='" + srNo + '\'' +
                '}';
    }

    /**
     * Uses the opt getters so that missing keys never throw: absent numbers become 0 and absent
     * strings get the library's default. JSON key names differ from the field names; for example,
     * BOOK_TITLE_CN fills cnTitle and BOOK_SORT fills sort.
     */
    public static Book fromJson(JSONObject json) {
        Book book = new Book();
        book.bookId = json.optLong("ID");
        book.title = json.optString("BOOK_TITLE");
        book.cnTitle = json.optString("BOOK_TITLE_CN");
        book.fileId = json.optString("FILE_ID");
        book.grade = json.optInt("GRADE", 0);
        book.unit = json.optInt("UNIT", 0);
        book.theme = json.optString("THEME");
        book.sort = json.optInt("BOOK_SORT", 0);
        book.level = json.optString("BOOK_LEVEL");
        book.type = json.optString("BOOK_TYPE");
        book.srNo = json.optString("BOOK_SRNO");
        return book;
    }
}
