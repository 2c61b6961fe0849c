// quadrilateral corner coordinates
class Quad {
	short x1,y1,x2,y2,x3,y3,x4,y4;
}
