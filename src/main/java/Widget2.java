/**
 * Base of the timeline events that act on their timeline's transition.
 */
class Widget2
{
  PredicateTransition transition;
  int operand;
}
