// Stand-in for an internal type of the PSPDFKit PDF engine (com.pspdfkit.framework, not served):
// builds the action that removes an annotation.
package com.pspdfkit.framework;

import com.pspdfkit.annotations.Annotation;

public final class DeleteHelper {

    private DeleteHelper() {
    }

    public static DeleteAction createDeleteAction(Annotation annotation) {
        return new DeleteAction(annotation);
    }

    public static final class DeleteAction {

        private final Annotation annotation;

        DeleteAction(Annotation annotation) {
            this.annotation = annotation;
        }

        public Annotation getAnnotation() {
            return annotation;
        }
    }
}
