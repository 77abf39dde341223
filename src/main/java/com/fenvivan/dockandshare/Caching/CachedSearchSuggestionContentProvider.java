/*
 * Serves search suggestions drawn from titles in every list held in the shared AlbumArtCache
 * memory cache; it never queries a media source. A query shorter than two characters returns an
 * empty cursor. Otherwise each distinct lowercased title that contains the lowercased query
 * becomes a row, in sorted order. Insert, delete, update and getType do nothing.
 */
package com.fenvivan.dockandshare.Caching;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.MediaSource.Container.FolderContainer;
import com.fenvivan.dockandshare.Models.MediaSource.MediaSourceObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CachedSearchSuggestionContentProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;  // return true if the provider was successfully loaded; false otherwise
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        final MatrixCursor c = 
                new MatrixCursor(new String[]{
                    BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1});
        // The search text is the last path segment of the URI, lowercased, so matching ignores
        // case.
        final String query = uri.getLastPathSegment().toLowerCase();
        
        if (query.length() < 2) 
            return c;
        final List<String> suggestions = getSuggestionTitles();
        
        // Row ids start at 1 and count matched titles only. For example, with sorted titles "abba"
        // and "zabba" and the query "ab", the rows are 1 "abba" and 2 "zabba".
        int id = 1;
        for (String item : suggestions)
        {
            if (item.contains(query)){
                c.addRow(new Object[] {id++, item});
            }
        }
        return c;
    }
    
    private List<String> getSuggestionTitles(){
        Collection<ArrayList<? extends MediaSourceObject>> lists = 
                AlbumArtCache.getInstance(getContext()).getAllLists().values();
        
        final Set<String> titleSet = new HashSet<String>();
        for (ArrayList<? extends MediaSourceObject> subList : lists){
            for(MediaSourceObject mso : subList)
            {
                // Only items whose media source id equals the selected device id are kept, and
                // folder containers are left out. The set merges titles that repeat across lists
                // or differ only in case.
                if (mso.getMediaSource().getId().equals(DockShareManager.getSelectedDeviceId())
                        && !(mso instanceof FolderContainer)){
                    titleSet.add(mso.getTitle().toLowerCase());
                }
                
            }
        }
        ArrayList<String> titles = new ArrayList<String>(titleSet);
        Collections.sort(titles);
        return titles;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
