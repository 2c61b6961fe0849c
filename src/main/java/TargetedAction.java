/**
 * An action aimed at one widget.
 */
abstract class TargetedAction extends Action {

    /**
     * The widget the action works on, set while reading; it may be null.
     */
    Widget target;
}
