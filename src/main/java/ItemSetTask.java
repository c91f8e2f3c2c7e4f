final class ItemSetTask implements Runnable {
    private PlaceForm form;
    private final Place place;
    ItemSetTask(PlaceForm form, Place place) {
    	this.form = form;
    	this.place = place;
    }
    /**
     * Opens the edit form on the stored place when run.
     */
    public final void run() {
       form.editForm.editRecord(place);
    }
}
