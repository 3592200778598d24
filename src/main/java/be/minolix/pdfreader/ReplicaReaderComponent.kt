package be.minolix.pdfreader

class ReplicaReaderComponent {


    /**
     * Creates a new PDF reader component.
     * @return A reader component
     */
    fun newReader(): ReplicaReaderComponentFragment {
        return ReplicaReaderComponentFragment()
    }

    companion object {
        /**
         * The singleton instance for the reader
         */
        val instance: ReplicaReaderComponent by lazy { Holder.INSTANCE }
    }

    private object Holder {
        val INSTANCE = ReplicaReaderComponent()
    }
}
