final class ItemSetTask implements Runnable {
    private PlaceForm form;
    private final Place place;
    ItemSetTask(PlaceForm form, Place place) {
    	this.form = form;
    	this.place = place;
    }
    /**
     * Uploads the place to the server when run, off the UI thread.
     */
    public final void run() {
       form.owner.uploadPlace(place);
    }
}
