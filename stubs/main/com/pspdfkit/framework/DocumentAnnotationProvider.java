// Stand-in for an internal type of the PSPDFKit PDF engine (com.pspdfkit.framework, not served): the
// annotations of an open document, by page, with the review states appended to them. The stand-in
// reads no annotations from the file and writes none to it: they live in memory while the
// document is open.
package com.pspdfkit.framework;

import android.util.Log;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.note.AnnotationReviewSummary;
import com.pspdfkit.annotations.note.AnnotationStateChange;
import com.pspdfkit.annotations.note.AuthorState;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class DocumentAnnotationProvider {

    private static final String TAG = "DocumentAnnotationProvider";

    private final Map<Integer, List<Annotation>> annotationsByPage = new HashMap<>();
    private final Map<Annotation, List<AnnotationStateChange>> stateChanges = new HashMap<>();

    /** Emits a copy of the page's annotations, in the order they were added, when subscribed. */
    public Observable<List<Annotation>> getAnnotationsAsync(final int pageIndex) {
        return Observable.fromCallable(new Callable<List<Annotation>>() {
            @Override
            public List<Annotation> call() {
                return getAnnotations(pageIndex);
            }
        });
    }

    /** Emits the replies to the annotation, and the replies to those, in the order they were added. */
    public Single<List<Annotation>> getFlattenedAnnotationRepliesAsync(final Annotation annotation) {
        return Single.fromCallable(new Callable<List<Annotation>>() {
            @Override
            public List<Annotation> call() {
                List<Annotation> replies = new ArrayList<>();
                for (Annotation candidate : getAnnotations(annotation.getPageIndex())) {
                    for (Annotation parent = candidate.getInReplyTo(); parent != null; parent = parent.getInReplyTo()) {
                        if (parent == annotation) {
                            replies.add(candidate);
                            break;
                        }
                    }
                }
                return replies;
            }
        });
    }

    private synchronized List<Annotation> getAnnotations(int pageIndex) {
        List<Annotation> annotations = annotationsByPage.get(pageIndex);
        return annotations != null ? new ArrayList<>(annotations) : new ArrayList<Annotation>();
    }

    public synchronized void addAnnotationToPage(Annotation annotation) {
        List<Annotation> annotations = annotationsByPage.get(annotation.getPageIndex());
        if (annotations == null) {
            annotations = new ArrayList<>();
            annotationsByPage.put(annotation.getPageIndex(), annotations);
        }
        if (!annotations.contains(annotation)) {
            annotations.add(annotation);
        }
    }

    public synchronized void removeAnnotationFromPage(Annotation annotation) {
        List<Annotation> annotations = annotationsByPage.get(annotation.getPageIndex());
        if (annotations != null) {
            annotations.remove(annotation);
        }
        stateChanges.remove(annotation);
    }

    public synchronized void appendAnnotationState(Annotation annotation, AnnotationStateChange stateChange) {
        List<AnnotationStateChange> changes = stateChanges.get(annotation);
        if (changes == null) {
            changes = new ArrayList<>();
            stateChanges.put(annotation, changes);
        }
        changes.add(stateChange);
    }

    /**
     * The latest state currentUser set on the annotation; null if no state was ever set on it. A
     * null name is the same as an empty one.
     */
    public synchronized AnnotationReviewSummary getReviewSummary(Annotation annotation, String currentUser) {
        List<AnnotationStateChange> changes = stateChanges.get(annotation);
        if (changes == null || changes.isEmpty()) {
            return null;
        }
        String user = currentUser != null ? currentUser : "";
        AuthorState currentUserState = null;
        for (AnnotationStateChange change : changes) {
            if (user.equals(change.getAuthor() != null ? change.getAuthor() : "")) {
                currentUserState = change.getAuthorState();
            }
        }
        return new AnnotationReviewSummary(currentUserState);
    }

    /** Nothing is written to the file; the changes stay in memory. */
    public void commitChanges() {
        Log.d(TAG, "Changes committed");
    }
}
