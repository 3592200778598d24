/*
 * Supplies the note editor with data and actions for one annotation. It checks permissions through
 * FeatureManager against the PdfConfiguration and reads the creator name from preferences. It
 * offers a fixed six-color palette and reaches replies and review state through a
 * DocumentAnnotationProvider. Replies are created as NoteAnnotations on the parent's page and
 * linked to it. commitChanges forwards to the provider's commit.
 */
package com.pspdfkit.framework;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.pspdfkit.R;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.annotations.defaults.AnnotationPreferencesManager;
import com.pspdfkit.annotations.note.AnnotationReviewSummary;
import com.pspdfkit.annotations.note.AnnotationStateChange;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.framework.NoteEditorContract.EditorModel;
import com.pspdfkit.framework.NoteEditorContract.EditorModel.ColorOption;

import io.reactivex.Single;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public final class NoteEditorModel implements EditorModel {

    @NonNull private final Annotation annotation;
    @NonNull private final PdfConfiguration configuration;
    @NonNull private final AnnotationPreferencesManager preferences;
    @NonNull private final DocumentAnnotationProvider provider;
    /**
     * Fixed-size list built once; callers match an annotation color against it by exact int value.
     */
    @NonNull private final List<ColorOption> colors;
    /**
     * Returned by getColor when the annotation color is 0.
     */
    @ColorInt private final int defaultColor;

    public NoteEditorModel(@NonNull final Context context, @NonNull final Annotation editedAnnotation, @NonNull final PdfConfiguration pdfConfiguration,
                    @NonNull final AnnotationPreferencesManager annotationPreferences, @NonNull final DocumentAnnotationProvider annotationProvider) {
        // All five arguments are checked before any field is assigned.
        Preconditions.checkNotNull(context, "context may not be null.");
        Preconditions.checkNotNull(editedAnnotation, "editedAnnotation may not be null.");
        Preconditions.checkNotNull(pdfConfiguration, "pdfConfiguration may not be null.");
        Preconditions.checkNotNull(annotationPreferences, "annotationPreferences may not be null.");
        Preconditions.checkNotNull(annotationProvider, "annotationProvider may not be null.");

        annotation = editedAnnotation;
        configuration = pdfConfiguration;
        preferences = annotationPreferences;
        provider = annotationProvider;

        // Initialize the colors.
        colors = Arrays.asList(
                new ColorOption(ContextCompat.getColor(context, R.color.pspdf__note_editor_style_box_color_yellow), R.string.pspdf__color_yellow),
                new ColorOption(ContextCompat.getColor(context, R.color.pspdf__note_editor_style_box_color_orange), R.string.pspdf__color_orange),
                new ColorOption(ContextCompat.getColor(context, R.color.pspdf__note_editor_style_box_color_red),    R.string.pspdf__color_red),
                new ColorOption(ContextCompat.getColor(context, R.color.pspdf__note_editor_style_box_color_pink),   R.string.pspdf__color_pink),
                new ColorOption(ContextCompat.getColor(context, R.color.pspdf__note_editor_style_box_color_blue),   R.string.pspdf__color_blue),
                new ColorOption(ContextCompat.getColor(context, R.color.pspdf__note_editor_style_box_color_green),  R.string.pspdf__color_green));

        defaultColor = ContextCompat.getColor(context, R.color.pspdf__color_gray_dark);
    }

    @Override
    public final boolean canEditAnnotation() {
        // Both checks must pass: editing for this annotation's type and note editing in general.
        return FeatureManager.getInstance().isEditingSupported(configuration, annotation.getType())
                && FeatureManager.getInstance().isNoteEditingSupported(configuration);
    }

    @Override
    public final boolean isNoteEditable() {
        // Example: an editable free text annotation returns false here, because only NOTE
        // annotations qualify.
        return canEditAnnotation() && annotation.getType() == AnnotationType.NOTE;
    }

    @Override
    public final boolean canAddReplies() {
        // Depends only on the configuration, not on the annotation type.
        return FeatureManager.getInstance().isReplyingSupported(configuration);
    }

    @Override
    @NonNull
    public final String getCreatorName() {
        final String creatorName = preferences.getAnnotationCreator();
        // A missing creator becomes an empty string, so callers always get a non-null name.
        return creatorName != null ? creatorName : "";
    }

    @Override
    @NonNull
    public final Annotation getEditedAnnotation() {
        return annotation;
    }

    @Override
    @ColorInt
    public final int getColor() {
        int annotationColor = annotation.getColor();
        // 0 is treated as no color; example: an annotation color of 0 yields the dark gray
        // resource color.
        return annotationColor == 0 ? defaultColor : annotationColor;
    }

    @Override
    @NonNull
    public final Single<List<Annotation>> getFlattenedReplies() {
        // Returns the provider's Single unsubscribed; the fragment subscribes and observes it on
        // the main thread.
        return provider.getFlattenedAnnotationRepliesAsync(annotation);
    }

    @Nullable
    @Override
    public final AnnotationReviewSummary getReviewSummary(@NonNull Annotation annotation) {
        // The parameter shadows the field, so the summary is for the given annotation, computed
        // with the current creator name.
        return provider.getReviewSummary(annotation, preferences.getAnnotationCreator());
    }

    @Override
    @NonNull
    public final List<ColorOption> getColors() {
        return colors;
    }

    @Override
    public final void appendState(@NonNull Annotation annotation, @NonNull AnnotationStateChange stateChange) {
        provider.appendAnnotationState(annotation, stateChange);
    }

    @Override
    @NonNull
    public final Annotation createReply() {
        // A reply copies the parent's page index and bounding box, starts with empty contents, and
        // is linked, stamped with creator and current time, then added to the page before any text
        // is typed.
        Annotation reply = new NoteAnnotation(annotation.getPageIndex(), annotation.getBoundingBox(), "", null);
        reply.setInReplyTo(annotation);
        reply.setCreator(getCreatorName());
        reply.setCreatedDate(Calendar.getInstance().getTime());
        provider.addAnnotationToPage(reply);
        return reply;
    }

    @Override
    public final void commitChanges() {
        provider.commitChanges();
    }

    @Override
    public final void removeReply(@NonNull Annotation reply) {
        // Also used by NotePresenter to remove the edited note itself, not only replies.
        provider.removeAnnotationFromPage(reply);
    }

}
