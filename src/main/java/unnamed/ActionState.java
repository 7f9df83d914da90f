package unnamed;

public interface ActionState {

    public boolean isReady();


    public boolean isConnected();


    public boolean isSending();


    public boolean isLocked();
}
