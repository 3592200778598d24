/*
 * Helpers for text markup annotations on a page. findTextMarkupAnnotation loads a page's
 * annotations, flattens them into single items and keeps those of the exact type and color whose
 * bounding box intersects any given screen rect. It blocks for the first match, or null.
 * mergeRects combines an annotation's rects with new ones, drops any rect contained in another,
 * and writes the result back.
 */
package com.pspdfkit.framework;

import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.TextMarkupAnnotation;
import com.pspdfkit.document.PdfDocument;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.List;

/**
 * Utility helpers for working with {@link com.pspdfkit.annotations.TextMarkupAnnotation}
 */
public final class TextMarkupUtils {

    /**
     * Blocks the calling thread until the page's annotations are loaded; the cast assumes
     * annotations of the given type are TextMarkupAnnotation.
     */
    @Nullable
    public static TextMarkupAnnotation findTextMarkupAnnotation(@NonNull final PdfDocument document, @IntRange (from = 0) final int pageIndex,
                                                         @NonNull final AnnotationType type,
                                                         @ColorInt final int color,
                                                         @NonNull final List<RectF> screenRects) {
        return document.getAnnotationProvider()
                .getAnnotationsAsync(pageIndex)
                .flatMap(new Function<List<Annotation>, ObservableSource<Annotation>>() {
                    @Override
                    public ObservableSource<Annotation> apply(List<Annotation> annotations) throws Exception {
                        return Observable.fromIterable(annotations);
                    }
                })
                .filter(new Predicate<Annotation>() {
                    @Override
                    public boolean test(Annotation annotation) throws Exception {
                        if (annotation.getType() != type) {
                            return false;
                        } else {
                            final TextMarkupAnnotation textMarkupAnnotation = (TextMarkupAnnotation) annotation;
                            if (textMarkupAnnotation.getColor() != color) {
                                return false;
                            } else {
                                final RectF boundingBox = textMarkupAnnotation.getBoundingBox();
                                // RectF.sort swaps edges so left <= right and top <= bottom, which
                                // RectF.intersects needs.
                                boundingBox.sort();
                                // One reusable copy is sorted instead of the caller's rects, so
                                // screenRects are not altered.
                                RectF screenRectCopy = new RectF();
                                for (RectF r : screenRects) {
                                    screenRectCopy.set(r);
                                    screenRectCopy.sort();
                                    // Any overlap with any screen rect counts; example: screen
                                    // rect (0,0,10,10) and box (5,5,20,20) match.
                                    if (RectF.intersects(screenRectCopy, boundingBox)) {
                                        return true;
                                    }
                                }
                                return false;
                            }
                        }
                    }
                })
                .cast(TextMarkupAnnotation.class)
                .blockingFirst(null);
    }

    public static void mergeRects(@NonNull final TextMarkupAnnotation markupAnnotation, @NonNull List<RectF> addingRects) {
        List<RectF> rects = markupAnnotation.getRects();

        // Without an existing rect list, the annotation is left unchanged.
        if (rects == null) {
            return; // Can't do anything.
        }

        // Works on the lists returned by RectUtils.copyRects rather than on the passed lists.
        rects = RectUtils.copyRects(rects);
        rects.addAll(RectUtils.copyRects(addingRects));

        // Sorting first makes the contains checks below compare rects with consistent edge order.
        for (RectF rect : rects) {
            rect.sort();
        }

        // Pairwise pruning: removing the outer rect steps j back and stops the inner loop, and
        // removing an inner rect steps i back, so no element is skipped. Example: A(0,0,10,10) and
        // B(2,2,5,5) leave only A. For two equal rects the earlier one is removed.
        for (int j = 0; j < rects.size(); ++j) {
            final RectF outer = rects.get(j);

            for (int i = j + 1; i < rects.size(); ++i) {
                final RectF inner = rects.get(i);
                if (inner.contains(outer)) {
                    // Entire outer rect is contained in inner rect.
                    rects.remove(j);
                    j--;
                    break;
                } else if (outer.contains(inner)) {
                    // Whole inner rect is contained in outer rect.
                    rects.remove(i);
                    i--;
                }
            }
        }

        for (RectF rect : rects) {
            // Swap inverted edges so that left <= right and bottom <= top.
            if (rect.left > rect.right) {
                final float left = rect.left;
                rect.left = rect.right;
                rect.right = left;
            }
            // After sort, top <= bottom, so this swap flips the vertical edges; example: top 2 and
            // bottom 8 become bottom 2 and top 8.
            if (rect.bottom > rect.top) {
                final float top = rect.bottom;
                rect.bottom = rect.top;
                rect.top = top;
            }
        }

        // Replaces the annotation's rects with the merged list.
        markupAnnotation.setRects(rects);
    }
}
