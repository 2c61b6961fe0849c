/**
 * Sets its transition to mode 1 and gives it this event's operand.
 */
class StateSetter extends TransitionEvent
{
  void applyState(EventDispatcher s)
  {
    PredicateTransition t = this.transition;
    t.mode = 1;
    t.operand = this.operand;
  }
}
