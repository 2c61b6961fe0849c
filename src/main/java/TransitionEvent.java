/**
 * Base of the timeline events that act on their timeline's transition.
 */
class TransitionEvent
{
  /**
   * Shared with a timeline, so the event changes that timeline's state.
   */
  PredicateTransition transition;
  /**
   * The value handed to the transition.
   */
  int operand;
}
