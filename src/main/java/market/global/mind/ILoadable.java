/*
 * Callbacks marking a load's start and its end, with its error or null.
 */
package market.global.mind;

public interface ILoadable {
    public void startLoading();
    public void stopLoading(Exception exception);
}
