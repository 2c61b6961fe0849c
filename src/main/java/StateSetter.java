/**
 * Sets its transition to mode 1 and gives it this widget's operand.
 */
class StateSetter extends Widget2
{
  void applyState(InputDispatcher s)
  {
    PredicateTransition t = this.transition;
    t.mode = 1;
    t.operand = this.operand;
  }
}
