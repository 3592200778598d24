// Stand-in for an internal type of the PSPDFKit PDF engine (com.pspdfkit.framework, not served): the
// parts of the note editor, the model, the presenter and the view, and what they exchange.
package com.pspdfkit.framework;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.note.AnnotationReviewSummary;
import com.pspdfkit.annotations.note.AnnotationStateChange;

import io.reactivex.Single;

import java.util.List;

public interface NoteEditorContract {

    interface EditorModel {

        boolean canEditAnnotation();

        boolean isNoteEditable();

        boolean canAddReplies();

        String getCreatorName();

        Annotation getEditedAnnotation();

        int getColor();

        Single<List<Annotation>> getFlattenedReplies();

        AnnotationReviewSummary getReviewSummary(Annotation annotation);

        List<ColorOption> getColors();

        void appendState(Annotation annotation, AnnotationStateChange stateChange);

        Annotation createReply();

        void commitChanges();

        void removeReply(Annotation reply);

        /** A color of the style box; labelRes is the string resource of its name, 0 for none. */
        final class ColorOption {

            public final int color;
            public final int labelRes;

            public ColorOption(int color, int labelRes) {
                this.color = color;
                this.labelRes = labelRes;
            }
        }
    }

    interface EditorPresenter {

        void closeView();

        void onToolbarAction(int toolbarItem);

        void setAuthorState(ReviewItem reviewItem, ReviewActions.AuthorStateOption state);

        void onDone();

        void setIcon(IconChange.IconOption icon);

        void setColor(EditorModel.ColorOption colorOption);

        void deleteAnnotation();

        void onItemAction(ReviewItem item, ReviewActions.ItemAction action);

        void toggleItemState(ReviewItem item);

        void addReply();
    }

    interface EditorView {

        void setPresenter(EditorPresenter presenter);

        List<ReviewItem> getAnnotationContentItems();

        void setToolbarTitle(int titleRes);

        void setToolbarTitle(String title);

        void setToolbarItemEnabled(int toolbarItem, boolean enabled);

        void setToolbarItemDisplayed(int toolbarItem);

        void setToolbarForegroundColor(int color);

        void setStatusBarColor(int color);

        void setEditorBackgroundColor(int color, boolean animated);

        void setStyleBoxDisplayed(boolean displayed);

        void setStyleBoxExpanded(boolean expanded);

        boolean isStyleBoxExpanded();

        void showStyleBox();

        void hideStyleBox();

        void setStyleBoxColor(int color, boolean animated);

        void setStyleBoxPickerColors(List<EditorModel.ColorOption> colors);

        void setStyleBoxSelectedColor(EditorModel.ColorOption color);

        void setStyleBoxSelectedIcon(String iconName);

        void setStyleBoxText(int textRes);

        void setAddNewReplyBoxDisplayed(boolean displayed);

        void setItems(List<ReviewItem> items, boolean addingSpaceForNewNote);

        void addItem(ReviewItem item, boolean animated);

        void updateItem(ReviewItem item);

        void removeItem(ReviewItem item);

        void restoreState();

        void toggleEditMode();

        void finishEditing();

        void share(String text);

        void showStatusPicker(ReviewItem item);

        void close();

        /** The items of the toolbar, as ints. */
        final class ToolbarItem {

            public static final int PRIMARY = 0;
            public static final int SECONDARY = 1;
            public static final int DONE = 2;

            private ToolbarItem() {
            }
        }
    }

    /** What the presenter keeps across a configuration change. */
    interface PresenterState {

        boolean isStyleBoxExpanded();
    }

    interface ReviewActions {

        enum AuthorStateOption {
            ACCEPTED,
            REJECTED,
            CANCELLED,
            COMPLETED,
            NONE
        }

        enum ItemAction {
            SHARE,
            SET_STATUS,
            DELETE
        }
    }
}
