/*
 * Binds one grid cell that shows either a media file name or a bookmark, switching which child
 * views are visible so that a reused cell keeps nothing from its previous item. Bookmark cells
 * show a name, an optional group, a timestamp and a thumbnail queued on the shared frame
 * downloader, and onViewRecycled cancels that request. Text that matches the adapter's current
 * query is coloured at every occurrence, ignoring case. Clicks anywhere on the cell go back to the
 * adapter.
 */
package com.pritetra.ragtimevideobookmarker.view.bookmarkviews;

import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.pritetra.ragtimevideobookmarker.R;
import com.pritetra.ragtimevideobookmarker.model.Bookmark;
import com.pritetra.ragtimevideobookmarker.model.BookmarkGroup;
import com.pritetra.ragtimevideobookmarker.util.BookmarkUtilities;
import com.pritetra.ragtimevideobookmarker.util.MediaFrameImageDownloader;
import com.pritetra.ragtimevideobookmarker.view.MediaFile;
import com.pritetra.ragtimevideobookmarker.view.MediaImageViewSwitcher;

public class BookmarksViewGridItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final BookmarksViewAdapter _bookmarksViewAdapter;
    private final MediaImageViewSwitcher _imgBookmark;
    private final MediaFrameImageDownloader _mediaFrameImageDownloader;
    private final TextView _txtBookmarkedMedia;
    private final View _bookmarkItemView;
    private final TextView _txtBookmarkName;
    private final TextView _txtTimestamp;
    private final TextView _txtGroupName;

    public BookmarksViewGridItemViewHolder( View itemView, MediaFrameImageDownloader mediaFrameImageDownloader,
                                            BookmarksViewAdapter bookmarksViewAdapter ) {
        super( itemView );

        _mediaFrameImageDownloader = mediaFrameImageDownloader;
        _bookmarksViewAdapter = bookmarksViewAdapter;
        // This view is looked up on the whole item, while the others below are looked up inside
        // bookmark_item.
        _txtBookmarkedMedia = (TextView) itemView.findViewById( R.id.txtBookmarkedMedia );

        //capture other views
        _bookmarkItemView = itemView.findViewById( R.id.bookmark_item );
        _imgBookmark = (MediaImageViewSwitcher) _bookmarkItemView.findViewById( R.id.fileImage );
        _imgBookmark.setImageViewContentDescription( R.string.mediaFileIcon );
        _txtBookmarkName = (TextView) _bookmarkItemView.findViewById( R.id.fileName );
        _txtTimestamp = (TextView) _bookmarkItemView.findViewById( R.id.txtTimestamp );
        _txtGroupName = (TextView) _bookmarkItemView.findViewById( R.id.group_name );

        //listen to clicks on the view as a whole
        itemView.setOnClickListener( this );
    }

    //region View binding methods
    public void bind( Object item ) {
        // An item that is neither type leaves the cell as it was last bound.
        if ( item instanceof MediaFile ) {
            bindMediaFile( (MediaFile)item );
        }
        else if ( item instanceof Bookmark ) {
            bindBookmark( (Bookmark)item );
        }
    }

    private void bindMediaFile( MediaFile mediaFile ) {
        _txtBookmarkedMedia.setVisibility( View.VISIBLE );
        _txtBookmarkedMedia.setText( getQueryHighlightedText( mediaFile.getFileName() ) );
        // Media file cells hide the timestamp and the whole bookmark sub-view, leaving only the
        // file name.
        clearAndHideTimestamp();
        _bookmarkItemView.setVisibility( View.GONE );
    }

    private void clearAndHideTimestamp() {
        _txtTimestamp.setText( null );
        _txtTimestamp.setVisibility( View.GONE );
    }

    private void bindBookmark( Bookmark bookmark ) {
        _bookmarkItemView.setVisibility( View.VISIBLE );
        _txtBookmarkName.setText( getQueryHighlightedText( bookmark.getName() ) );
        updateUIForBookmarkGroup( bookmark );
        _txtBookmarkedMedia.setText( null );
        _txtBookmarkedMedia.setVisibility( View.GONE );

        updateTimestampUiForBookmark( bookmark );

        // The placeholder goes up first so the previous item's thumbnail is not shown while this
        // one is queued.
        _imgBookmark.showPlaceholder();
        _mediaFrameImageDownloader.queueThumbnail( _imgBookmark, bookmark );
    }

    private void updateTimestampUiForBookmark( Bookmark bookmark ) {
        //show timestamp
        _txtTimestamp.setVisibility( View.VISIBLE );
        // The position is in milliseconds and is shown as a formatted timestamp.
        String timestamp = BookmarkUtilities.getTimestampForMilliseconds( bookmark.getPosition() );
        _txtTimestamp.setText( timestamp );
    }

    private void updateUIForBookmarkGroup( Bookmark bookmark ) {
        BookmarkGroup group = bookmark.getGroup();
        if ( group != null ) {
            //Bind the group name to the UI
            _txtGroupName.setText( group.getName() );
            _txtGroupName.setVisibility( View.VISIBLE );
        }
        else {
            //hide the group name label
            _txtGroupName.setText( null );
            _txtGroupName.setVisibility( View.GONE );
        }
    }
    //endregion

    //region Search related methods
    private CharSequence getQueryHighlightedText( String text ) {
        String query = _bookmarksViewAdapter.getQuery();
        // A null query means no search is active, so the text is returned plain.
        return query == null ? text : getCharSequenceWithQueryHighlighted( text, text, query );
    }

    private CharSequence getCharSequenceWithQueryHighlighted( CharSequence sequence, String name, String query ) {
        CharSequence result = sequence;

        // Both strings are lowercased so matching ignores case, and offsets found in the lowercase
        // name are applied to the original.
        String queryString = query.toLowerCase();
        String nameString = name != null ? name.toLowerCase() : name;

        int start = nameString.indexOf( queryString, 0 );
        if ( start >= 0 ) {
            int queryLength = queryString.length();

            // Spans go on a copy of the original name so its casing is kept; for example, the name
            // "Piano Music" with the query "piano" gets characters 0 to 5 coloured.
            Spannable text = Spannable.Factory.getInstance().newSpannable( name );
            ForegroundColorSpan color = new ForegroundColorSpan( _bookmarkItemView.getResources().getColor( R.color.color_accent ) );
            addHighlightSpanForQueryOccurrences( nameString, queryString, start, queryLength, text, color );

            result = text;
        }

        return result;
    }

    private static void addHighlightSpanForQueryOccurrences( String nameString, String queryString, int start,
                                                             int queryLength, Spannable text, ForegroundColorSpan color ) {
        // A do-while loop fits because the caller has already found the first match at start.
        do {
            //highlight each query occurrence
            int end = start + queryLength;
            // Each occurrence gets its own span object, since setting the same span again would
            // move it instead of adding another.
            text.setSpan( new ForegroundColorSpan( color.getForegroundColor() ), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE );

            // The search resumes at the end of the last match, so matches never overlap: the name
            // "aaa" with the query "aa" highlights only 0 to 2.
            start = nameString.indexOf( queryString, end );

        } while ( start >= 0 );
    }
    //endregion

    public void onViewRecycled() {
        // Clears the image and drops the queued request, so the old bookmark's frame is not loaded
        // for a cell that will show another item.
        _imgBookmark.setImageBitmap( null, false );
        _mediaFrameImageDownloader.removeFromQueue( _imgBookmark );
    }

    @Override
    public void onClick( View v ) {
        //delegate click handling on the view to the adapter
        _bookmarksViewAdapter.itemViewClicked( this, v );
    }
}
