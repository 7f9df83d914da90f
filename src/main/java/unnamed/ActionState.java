/*
 * Input-query contract for up and down key presses and for scroll requests.
 */
package unnamed;

public interface ActionState {

    public boolean isUpPressed();


    public boolean isDownPressed();


    public boolean scrollDown();


    public boolean scrollUp();
}
