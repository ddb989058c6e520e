package javax.microedition.lcdui;

// Placeholder for the abstract Item base class.
public abstract class Item {
}
