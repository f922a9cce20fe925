package c.a.a;

/**
 * Stand-in for Android-PickerView's WheelAdapter (the library is not served by a registry; the
 * code names this interface c.a.a.a_2): the items a WheelView shows.
 */
public interface a_2 {
    int getItemsCount();

    Object getItem(int index);
}
