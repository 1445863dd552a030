/*
 * Callback that items call with themselves and an integer action code.
 */
package unnamed;

public interface ItemListener {

	public void onItemAction(UiItem item, int action);

}
