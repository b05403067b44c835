package face.makeup.camera.cartoon.beauty.makeover.photo.editor.template;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

public class TemplateProvider extends ContentProvider {

  public static Uri buildUri(final FileType type, final String filename) {
    return Uri.parse("content://" + Authorities.getAuthority() + "/" + type.path + filename);
  }

  // Resolves the local file path for the URI's file type and last path segment.
  private static String getFilePath(final Uri uri) {
    String filename = uri.getLastPathSegment();
    // The match code is the FileType ordinal registered in Authorities. An unmatched URI yields
    // UriMatcher.NO_MATCH (-1), which openFile refuses before it calls here.
    switch (FileType.values()[Authorities.uriMatcher.match(uri)]) {
      case CONTENT_ZIP:
        return TemplateBuilder.getRecordPath(filename);
      case SOURCE_IMAGE:
        return LookTemplateExporter.getSampleImagePath(filename);
      case DETAILS_IMAGE:
        return LookTemplateExporter.getLookDetailsPath(filename);
      default:
        throw new AssertionError("Dead code");
    }
  }

  public enum FileType {
    /**
     * Each path is the lowercased constant with a trailing slash, such as "uri_content_zip/".
     * Locale.US keeps the result the same under any device locale.
     */
    CONTENT_ZIP("URI_CONTENT_ZIP".toLowerCase(Locale.US) + "/"),
    DETAILS_IMAGE("URI_DETAILS".toLowerCase(Locale.US) + "/"),
    SOURCE_IMAGE("URI_USER_PHOTO".toLowerCase(Locale.US) + "/"),
    ;
    private final String path;

    FileType(final String path) {
      this.path = path;
    }

    void registerMatcher(final UriMatcher uriMatcher) {
      // The "*" wildcard matches one path segment, so a URI with extra segments after the type
      // path does not match.
      uriMatcher.addURI(Authorities.getAuthority(), this.path + "*", this.ordinal());
    }
  }

  /**
   * Static initialization runs the first time buildUri or openFile touches this class. It reads
   * the authority from resources and registers every FileType with the matcher.
   */
  private static final class Authorities {
    private static final String authority = Globals.getInstance().getString(R.string.template_provider_authorities);
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
      for (final FileType ft : FileType.values()) {
        ft.registerMatcher(uriMatcher);
      }
    }

    static String getAuthority() {
      return authority;
    }
  }

  @Override
  public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
    // The name check comes first, so names such as "..", or names holding a slash or backslash,
    // are refused before any path is built.
    if (!isPlainFileName(uri.getLastPathSegment())) {
      throw new FileNotFoundException("Invalid file name: " + uri);
    }
    if (Authorities.uriMatcher.match(uri) < 0) {
      throw new FileNotFoundException("Unknown file type: " + uri);
    }
    // The file is always opened read-only, whatever mode was requested. A missing file makes
    // ParcelFileDescriptor.open throw FileNotFoundException.
    return ParcelFileDescriptor.open(new File(getFilePath(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  private static boolean isPlainFileName(final String filename) {
    if (filename == null) {
      return false;
    }
    // Comparing with File.getName rejects any name that File would split into a parent and a last
    // component.
    return !filename.isEmpty() && !".".equals(filename) && !"..".equals(filename)
        && filename.indexOf('/') < 0 && filename.indexOf('\\') < 0
        && filename.equals(new File(filename).getName());
  }

  @Override
  public boolean onCreate() {
    // Nothing is set up here; the authority and matcher load on first use of Authorities.
    return true;
  }

  @Override
  public Cursor query(final Uri uri, final String[] projection, final String selection,
                      final String[] selectionArgs, final String sortOrder) {
    // Only openFile is served; querying, typing and writing through this provider all throw
    // UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public String getType(final Uri uri) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Uri insert(final Uri uri, final ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
