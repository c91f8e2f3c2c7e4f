// Runs the form's periodic task once a second while the form's flag is set
final class FilterTask implements Runnable {

    private SearchForm form;

    FilterTask(SearchForm searchForm) {
        form = searchForm;
    }

    /**
     * Loops until the form's searching flag is cleared. Because the flag is checked once per pass,
     * stopping can take up to about a second.
     */
    public final void run() {
        while (form.searching) {
            SearchForm.filterResults(form);
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
        }
    }
}
