/*
 * Drives the note editor view from an EditorModel and turns view events into annotation changes.
 * The fragment sets view and replies directly and reads discarded on stop. populateView rebuilds
 * the full item list each time, with the base annotation first, then the replies when replies are
 * supported. Changes to annotations are wrapped in beginChange and endChange on changeTracker.
 * setColor and deleteAnnotation commit through the model at once, while icon and content changes
 * wait for the fragment's commit on stop.
 */
package com.pspdfkit.framework;

import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.ColorUtils;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.annotations.note.AnnotationReviewSummary;
import com.pspdfkit.annotations.note.AnnotationStateChange;
import com.pspdfkit.annotations.note.AuthorState;
import com.pspdfkit.framework.NoteEditorContract.EditorModel;
import com.pspdfkit.framework.NoteEditorContract.EditorModel.ColorOption;
import com.pspdfkit.framework.NoteEditorContract.EditorPresenter;
import com.pspdfkit.framework.NoteEditorContract.EditorView;
import com.pspdfkit.framework.NoteEditorContract.PresenterState;
import com.pspdfkit.framework.NoteEditorContract.ReviewActions.AuthorStateOption;
import com.pspdfkit.framework.NoteEditorContract.ReviewActions.ItemAction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class NotePresenter implements EditorPresenter {

    /**
     * Set by deleteAnnotation; the fragment then skips writing contents back and committing, and
     * resets it.
     */
    public boolean discarded = false;

    /**
     * Null while unbound; every view call in this class is guarded by a null check.
     */
    @Nullable public EditorView view;
    @NonNull public final EditorModel editorModel;
    /**
     * Created for the edited annotation; the fragment also wraps reply content changes with it.
     */
    @NonNull public final ChangeTrackerFactory changeTracker;
    @NonNull public Annotation annotation;
    /**
     * Starts empty; replaced by the fragment's loaded list, grown by addReply and shrunk by DELETE
     * actions.
     */
    @NonNull List<Annotation> replies;

    @NonNull final private AnnotationManager annotationManager;

    public NotePresenter(@NonNull final EditorModel editorModel, @NonNull final AnnotationManager annotationManager) {
        this.editorModel = editorModel;
        this.annotation = editorModel.getEditedAnnotation();
        this.replies = new ArrayList<>();
        this.annotationManager = annotationManager;
        this.changeTracker = ChangeTrackerFactory.create(annotation, annotationManager);
    }

    public final void populateView() {
        // Builds every item again from scratch and hands the whole list to the view.
        boolean addingSpaceForNewNote = false;

        List<ReviewItem> items = new ArrayList<>();

        // Add the base note.
        {
            Annotation currentAnnotation = annotation;
            // A review summary is requested only when replies are supported.
            final AnnotationReviewSummary reviewSummary = editorModel.canAddReplies() ? editorModel.getReviewSummary(currentAnnotation) : null;
            final Set<ItemAction> actions = new HashSet<>();

            actions.add(ItemAction.SHARE);

            // The status can only be set when replies are supported and the annotation is editable.
            if (editorModel.canAddReplies() && editorModel.canEditAnnotation()) {
                actions.add(ItemAction.SET_STATUS);
            }

            // Free text annotations never show the space for a new note.
            boolean showCreateNewNote = editorModel.canEditAnnotation() && annotation.getType() != AnnotationType.FREETEXT;

            // The base item is always first, so its index 0 is relied on below.
            items.add(new NoteReviewItem(currentAnnotation, reviewSummary, actions, showCreateNewNote));
        }

        if (editorModel.canAddReplies()) {
            // Add the replies, all sharing the same available actions.
            final Set<ItemAction> actions = getAvailableActions();

            for (Annotation reply : replies) {
                // Inside this branch the condition is always true, so a summary is fetched for
                // each reply.
                final AnnotationReviewSummary reviewSummary = editorModel.canAddReplies() ? editorModel.getReviewSummary(reply) : null;
                final boolean showCreateNewNote = editorModel.canEditAnnotation();

                items.add(new NoteReviewItem(reply, reviewSummary, actions, showCreateNewNote));
            }
        }

        // Only the base note is shown and it has no contents yet.
        if (items.size() == 1) {
            // Example: a base note with empty or null contents and no replies gives true; any
            // reply makes the list longer and leaves it false.
            String contents = items.get(0).getContents();
            addingSpaceForNewNote = contents == null || contents.isEmpty();
        }

        if (view != null) {
            view.setItems(items, addingSpaceForNewNote);
        }
    }

    // If the view is attached.
    public final boolean isViewAttached() {
        return view != null;
    }

    /**
     * Finds the annotation corresponding to a {@link ReviewItem} object amongst the edited annotation and its replies.
     *
     * @param item Note for which the annotation should be found.
     * @return The matching {@link Annotation}, or {@code null} if the note could not be found.
     */
    @Nullable
    public final Annotation findAnnotationForItem(@NonNull final ReviewItem item) {
        // The base annotation is checked first, then replies in list order; the first object
        // number match wins.
        if (annotation.getObjectNumber() == item.getObjectNumber()) return annotation;

        for (Annotation reply : replies) {
            if (reply.getObjectNumber() == item.getObjectNumber()) return reply;
        }

        return null;
    }

    /**
     * Sets the colors of the editor UI according to the specified color.
     */
    public final void applyColor(@ColorInt int color, boolean animated) {
        if (view != null) {
            // The background uses a blend of the color with factor 0.2, and the style box gets the
            // color itself.
            view.setEditorBackgroundColor(ColorBlendUtils.blendColor(color, 0.2f), animated);
            view.setStyleBoxColor(color, animated);

            // Alpha is forced to 0xff so contrast is measured against a solid color.
            final int opaqueColor = Color.argb(0xff, Color.red(color), Color.green(color), Color.blue(color));

            // Toolbar foreground color with enough contrast to the opaque color.
            final int blackText = ColorBlendUtils.blendColor(Color.BLACK, Color.WHITE, opaqueColor);
            // ColorUtils returns -1 when no alpha reaches a 7.0 contrast ratio; the text color
            // then stays fully opaque.
            final int minAlpha = ColorUtils.calculateMinimumAlpha(blackText, opaqueColor, 7.0f);
            final int selectedForegroundColor = minAlpha >= 0 ? ColorUtils.setAlphaComponent(blackText, minAlpha) : blackText;

            view.setToolbarForegroundColor(selectedForegroundColor);
            view.setStatusBarColor(color);
        }
    }

    /**
     * Returns an {@link com.pspdfkit.framework.NotePresenterState} object representing the current state of this presenter.
     *
     * @return The state of the current presenter.
     */
    @NonNull
    public final PresenterState getPresenterState() {
        // The fragment checks isViewAttached before calling, so this only fires on misuse.
        if (view == null) {
            throw new IllegalStateException(
                    "Trying to fetch the presenter state while not subscribed to the view.");
        }

        return new NotePresenterState(view.isStyleBoxExpanded());
    }

    @Override
    public final void closeView() {
        if (view != null) view.close();
    }

    @Override
    public final void onToolbarAction(@NonNull int toolbarItem) {
        // Only DONE is handled; it toggles the view's edit mode.
        if (toolbarItem == EditorView.ToolbarItem.DONE && view != null) {
            this.view.toggleEditMode();
        }
    }

    @Override
    public final void setAuthorState(@NonNull ReviewItem reviewItem, @NonNull AuthorStateOption state) {
        final Annotation annotation = findAnnotationForItem(reviewItem);
        // An item with no matching annotation leaves everything unchanged.
        if (annotation == null) return;

        AuthorState annotationState = null;
        // Maps each option one to one onto AuthorState.
        switch (state) {
            case ACCEPTED:
                annotationState = AuthorState.ACCEPTED;
                break;
            case REJECTED:
                annotationState = AuthorState.REJECTED;
                break;
            case CANCELLED:
                annotationState = AuthorState.CANCELLED;
                break;
            case COMPLETED:
                annotationState = AuthorState.COMPLETED;
                break;
            case NONE:
                annotationState = AuthorState.NONE;
                break;
        }

        // Modify the annotation.
        final AnnotationStateChange stateChange = new AnnotationStateChange(editorModel.getCreatorName(), annotationState, Calendar.getInstance().getTime());
        editorModel.appendState(annotation, stateChange);

        // The summary is fetched again so the item shows the newly appended state.
        reviewItem.setReviewSummary(editorModel.getReviewSummary(annotation));

        if (view != null) view.updateItem(reviewItem);
    }

    @Override
    public final void onDone() {
        if (view != null) {
            if (!view.isStyleBoxExpanded()) {
                view.hideStyleBox();
                view.showStyleBox();
            }

            this.view.finishEditing();
        }
    }

    @Override
    public final void setIcon(@NonNull IconChange.IconOption icon) {
        // The view is updated first, and the icon is written only for NoteAnnotation; it is not
        // committed here but by the fragment on stop.
        if (view != null) {
            view.setStyleBoxSelectedIcon(icon.getIconName());
            view.setStyleBoxText(IconUtils.getIconStringResId(icon.getIconName()));

            view.showStyleBox();
            view.hideStyleBox();
        }

        // We only set the icon for notes.
        if (annotation instanceof NoteAnnotation) {
            changeTracker.beginChange();
            ((NoteAnnotation) annotation).setIconName(icon.getIconName());
            changeTracker.endChange();
        }
    }

    @Override
    public final void setColor(@NonNull ColorOption colorOption) {
        // Without a view nothing changes, including the annotation color.
        if (view == null) return;

        view.showStyleBox();
        view.hideStyleBox();

        // ColorOption.color is the color int written to the annotation.
        final int colorId = colorOption.color;
        view.setStyleBoxSelectedColor(colorOption);

        applyColor(colorId, true);

        changeTracker.beginChange();
        annotation.setColor(colorId);
        changeTracker.endChange();

        // Unlike setIcon, the color is committed at once.
        editorModel.commitChanges();
    }

    @Override
    public final void deleteAnnotation() {
        // Free text annotations can't be deleted from here.
        if (annotation.getType() == AnnotationType.FREETEXT) return;

        // Set before removal so the fragment does not write contents back on stop.
        discarded = true;
        // NOTE annotations are removed through an annotation manager delete action and from the
        // page; any other type keeps the annotation but has its contents cleared and committed.
        if (annotation.getType() == AnnotationType.NOTE) {
            annotationManager.removeAnnotation(DeleteHelper.createDeleteAction(annotation));
            editorModel.removeReply(annotation);
        } else {
            changeTracker.beginChange();
            annotation.setContents(null);
            changeTracker.endChange();
            editorModel.commitChanges();
        }

        // Replies are removed in both cases.
        for (Annotation reply : replies) {
            editorModel.removeReply(reply);
        }

        if (view != null) view.close();
    }

    @Override
    public final void onItemAction(@NonNull ReviewItem item, @NonNull ItemAction action) {
        if (action == ItemAction.DELETE) {
            // The annotation is removed from the model and the local list; the view item is
            // removed even if no annotation matched.
            Annotation annotationToDelete = findAnnotationForItem(item);
            if (annotationToDelete != null) {
                editorModel.removeReply(annotationToDelete);
                replies.remove(annotationToDelete);
            }

            // Delete the item from the view.
            if (view != null) view.removeItem(item);
        } else if (action == ItemAction.SHARE) {
            if (view == null) return;
            String noteContents = item.getContents();
            // Null contents are shared as an empty string.
            if (noteContents == null) noteContents = "";
            view.share(noteContents);
        } else if (action == ItemAction.SET_STATUS) {
            if (view == null) return;
            view.showStatusPicker(item);
        }
    }

    @Override
    public final void toggleItemState(@NonNull ReviewItem item) {
        // Only the item's checked flag flips; no annotation is changed.
        item.setChecked(!item.isChecked());

        if (view != null) view.updateItem(item);
    }

    @Override
    public final void addReply() {
        // The model has already created the reply and added it to the page before the view
        // receives the item.
        final Annotation newReply = editorModel.createReply();
        replies.add(newReply);

        NoteReviewItem item = new NoteReviewItem(newReply, editorModel.getReviewSummary(newReply), getAvailableActions(), editorModel.canEditAnnotation());

        if (view != null) view.addItem(item, true);
    }

    /**
     * Builds a new set on each call; populateView calls it once and shares the set among replies.
     */
    private Set<ItemAction> getAvailableActions() {
        final Set<ItemAction> actions = new HashSet<>();

        // Sharing is always available.
        actions.add(ItemAction.SHARE);

        // Deleting and setting the status need both editing and reply support.
        if (editorModel.canEditAnnotation() && editorModel.canAddReplies()) {
            actions.add(ItemAction.DELETE);
            actions.add(ItemAction.SET_STATUS);
        }

        return actions;
    }
}
