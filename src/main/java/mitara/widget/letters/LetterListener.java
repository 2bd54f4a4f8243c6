package mitara.widget.letters;

public interface LetterListener {

    /**
     * Called with the name of the letter under the finger; returning true selects it.
     */
    boolean onLetterSelected(String name);
}
