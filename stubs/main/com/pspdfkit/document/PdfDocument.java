// Stand-in for the PSPDFKit PDF engine (com.pspdfkit, not served): an opened PDF document. It reads
// the page count and the page sizes (the /MediaBox of each /Type /Page object, in PDF points) from
// the file itself and renders nothing. Several files open as one document, their pages in order.
package com.pspdfkit.document;

import android.content.Context;
import android.net.Uri;

import com.pspdfkit.framework.DocumentAnnotationProvider;
import com.pspdfkit.utils.Size;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Unlike the library's document, which its engine parses and renders, this stub finds PDF objects
 * by pattern matching over the whole file read into memory as Latin-1 text.
 */
public class PdfDocument {

    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)endobj", Pattern.DOTALL);
    private static final Pattern PAGE_TYPE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern PAGES_TYPE = Pattern.compile("/Type\\s*/Pages(?![A-Za-z])");
    private static final String NUMBER = "\\s*(-?[\\d.]+)";
    /**
     * A /MediaBox given as an indirect reference does not match this pattern, so such a page takes
     * an inherited box or the Letter size, while a reader following the PDF standard resolves the
     * reference.
     */
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[" + NUMBER + NUMBER + NUMBER + NUMBER + "\\s*\\]");
    private static final Pattern PARENT = Pattern.compile("/Parent\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern KIDS = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
    private static final Pattern OBJECT_STREAM = Pattern.compile("/Type\\s*/ObjStm");
    private static final Pattern STREAM_N = Pattern.compile("/N\\s+(\\d+)");
    private static final Pattern STREAM_FIRST = Pattern.compile("/First\\s+(\\d+)");
    private static final Pattern REFERENCE = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
    /** US Letter, the size a page without any /MediaBox gets. */
    private static final Size DEFAULT_SIZE = new Size(612f, 792f);

    private final File file;
    private final List<Size> pageSizes;
    private final DocumentAnnotationProvider annotationProvider = new DocumentAnnotationProvider();

    private PdfDocument(File file, List<Size> pageSizes) {
        this.file = file;
        this.pageSizes = pageSizes;
    }

    public static PdfDocument openDocument(Context context, Uri uri) throws IOException {
        File file = new File(uri.getPath());
        return new PdfDocument(file, readPageSizes(file));
    }

    /** Opens the files as one document whose pages are the pages of each file in turn. */
    public static PdfDocument openDocuments(Context context, List<Uri> uris) throws IOException {
        List<Size> sizes = new ArrayList<>();
        for (Uri uri : uris) {
            sizes.addAll(readPageSizes(new File(uri.getPath())));
        }
        return new PdfDocument(uris.isEmpty() ? null : new File(uris.get(0).getPath()), sizes);
    }

    public int getPageCount() {
        return pageSizes.size();
    }

    public Size getPageSize(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pageSizes.size()) {
            throw new IllegalArgumentException("Invalid page index " + pageIndex + ", the document has " + pageSizes.size() + " pages");
        }
        return pageSizes.get(pageIndex);
    }

    /** The document's annotations, kept in memory. */
    public DocumentAnnotationProvider getAnnotationProvider() {
        return annotationProvider;
    }

    /** Writes the document to path; nothing is changed in it, so this copies the file it was opened from. */
    public void save(String path) throws IOException {
        File target = new File(path);
        // Annotations added in memory are never written. Saving to the opened file itself, or from
        // a document opened from an empty list of files, returns at once, while the library's save
        // writes the document with its changes.
        if (file == null || target.getCanonicalPath().equals(file.getCanonicalPath())) {
            return;
        }
        InputStream in = new FileInputStream(file);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static List<Size> readPageSizes(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int offset = 0;
            int read;
            while (offset < bytes.length && (read = in.read(bytes, offset, bytes.length - offset)) > 0) {
                offset += read;
            }
        } finally {
            in.close();
        }
        String text = new String(bytes, "ISO-8859-1");
        if (!text.startsWith("%PDF")) {
            throw new IOException("Not a PDF file: " + file);
        }

        // Object number -> dictionary (the part before any stream data), in file order; the
        // objects packed in compressed object streams (PDF 1.5) included.
        Map<Integer, String> objects = new LinkedHashMap<>();
        Matcher matcher = OBJECT.matcher(text);
        while (matcher.find()) {
            String body = matcher.group(2);
            int stream = body.indexOf("stream");
            String dictionary = stream >= 0 ? body.substring(0, stream) : body;
            objects.put(Integer.parseInt(matcher.group(1)), dictionary);
            if (stream >= 0 && OBJECT_STREAM.matcher(dictionary).find()) {
                readObjectStream(dictionary, body.substring(stream), objects);
            }
        }
        List<Integer> pagesInFileOrder = new ArrayList<>();
        Integer root = null;
        for (Map.Entry<Integer, String> object : objects.entrySet()) {
            String dictionary = object.getValue();
            if (PAGE_TYPE.matcher(dictionary).find()) {
                pagesInFileOrder.add(object.getKey());
            } else if (root == null && PAGES_TYPE.matcher(dictionary).find() && !PARENT.matcher(dictionary).find()) {
                root = object.getKey();
            }
        }

        // The page order is the order of the page tree; without a tree, the order in the file.
        List<Integer> pages = new ArrayList<>();
        if (root != null) {
            collectPages(objects, root, pages, 0);
        }
        if (pages.isEmpty()) {
            pages = pagesInFileOrder;
        }
        if (pages.isEmpty()) {
            throw new IOException("No pages found in " + file);
        }

        List<Size> sizes = new ArrayList<>();
        for (Integer page : pages) {
            sizes.add(mediaBoxSize(objects, page));
        }
        return Collections.unmodifiableList(sizes);
    }

    /** Adds the objects of a /FlateDecode object stream: /N pairs "number offset", then the objects from /First. */
    private static void readObjectStream(String dictionary, String stream, Map<Integer, String> objects) {
        Matcher count = STREAM_N.matcher(dictionary);
        Matcher first = STREAM_FIRST.matcher(dictionary);
        int start = stream.indexOf('\n') + 1;
        int end = stream.lastIndexOf("endstream");
        // Object streams with a filter other than /FlateDecode are skipped, so pages kept in them
        // are not found, while a standard PDF reader decodes them.
        if (!dictionary.contains("/FlateDecode") || !count.find() || !first.find() || start <= 0 || end < start) {
            return;
        }
        try {
            Inflater inflater = new Inflater();
            inflater.setInput(stream.substring(start, end).getBytes("ISO-8859-1"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (!inflater.finished()) {
                int inflated = inflater.inflate(buffer);
                if (inflated == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, inflated);
            }
            inflater.end();
            String content = out.toString("ISO-8859-1");
            int firstOffset = Integer.parseInt(first.group(1));
            String[] header = content.substring(0, Math.min(firstOffset, content.length())).trim().split("\\s+");
            int n = Math.min(Integer.parseInt(count.group(1)), header.length / 2);
            for (int i = 0; i < n; i++) {
                int from = firstOffset + Integer.parseInt(header[2 * i + 1]);
                int to = i + 1 < n ? firstOffset + Integer.parseInt(header[2 * i + 3]) : content.length();
                objects.put(Integer.parseInt(header[2 * i]), content.substring(from, Math.min(to, content.length())));
            }
        } catch (DataFormatException | IOException | RuntimeException e) {
            // An object stream that cannot be read leaves its objects out.
        }
    }

    private static void collectPages(Map<Integer, String> objects, int node, List<Integer> pages, int depth) {
        String dictionary = objects.get(node);
        if (dictionary == null || depth > 32) {
            return;
        }
        if (PAGE_TYPE.matcher(dictionary).find()) {
            pages.add(node);
            return;
        }
        Matcher kids = KIDS.matcher(dictionary);
        if (kids.find()) {
            Matcher reference = REFERENCE.matcher(kids.group(1));
            while (reference.find()) {
                collectPages(objects, Integer.parseInt(reference.group(1)), pages, depth + 1);
            }
        }
    }

    /** The page's /MediaBox, or the one it inherits from its parents in the page tree. */
    private static Size mediaBoxSize(Map<Integer, String> objects, int page) {
        Integer node = page;
        for (int depth = 0; node != null && depth < 32; depth++) {
            String dictionary = objects.get(node);
            if (dictionary == null) {
                break;
            }
            Matcher box = MEDIA_BOX.matcher(dictionary);
            if (box.find()) {
                float x1 = Float.parseFloat(box.group(1));
                float y1 = Float.parseFloat(box.group(2));
                float x2 = Float.parseFloat(box.group(3));
                float y2 = Float.parseFloat(box.group(4));
                return new Size(Math.abs(x2 - x1), Math.abs(y2 - y1));
            }
            Matcher parent = PARENT.matcher(dictionary);
            node = parent.find() ? Integer.valueOf(parent.group(1)) : null;
        }
        return DEFAULT_SIZE;
    }
}
