package com.belbeza.lucid.mobile.app.text;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Handles the list tags Html.fromHtml passes on: ul items get a bullet, ol items a number, and
 * each li starts its own line. From API 24 the framework renders ul and li itself, so only ol
 * reaches this handler there.
 */
public class ListTagHandler implements Html.TagHandler
{
    private static final int UNORDERED = -1;

    // One entry per open list: UNORDERED for ul, else the last number used in the ol.
    private final Deque<Integer> mLists = new ArrayDeque<Integer>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader)
    {
        if ("ul".equalsIgnoreCase(tag) || "ol".equalsIgnoreCase(tag)) {
            if (opening) {
                mLists.push("ul".equalsIgnoreCase(tag) ? UNORDERED : 0);
            }
            else {
                mLists.poll();
            }
            startLine(output);
        }
        else if ("li".equalsIgnoreCase(tag)) {
            startLine(output);
            if (opening) {
                // An li outside any list is shown as a bullet.
                Integer last = mLists.peek();
                if (last == null || last == UNORDERED) {
                    output.append("\u2022 ");
                }
                else {
                    mLists.pop();
                    mLists.push(last + 1);
                    output.append(String.valueOf(last + 1)).append(". ");
                }
            }
        }
    }

    private static void startLine(Editable output)
    {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }
}
