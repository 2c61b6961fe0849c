/*
 * Builds a widget tree from a DataReader stream. readElements reads a top-level count and then
 * calls readElement once per entry. readElement reads a common header (id, bounds, flags byte) and
 * uses the low four bits of the flags to build one concrete widget from type-specific fields,
 * looking up image, frame and font indices through the ArchiveLoader. It then recurses for that
 * widget's children. A read error or unknown type makes readElement return null, which passes
 * upward so that readElements returns false; getElement then looks up widgets in the loaded tree
 * by top-level index or by id search.
 */
import java.awt.Color;
import java.io.IOException;

/**
 * Generic widget list.
 */
class ElementList {

  /**
   * Linear array of top-level elements.
   */
  short count = 0;
  /**
   * Allocated by readElements only when the count it reads is positive, and filled in stream
   * order.
   */
  Widget[] elements = null;


  boolean readElements(DataReader _reader, ArchiveLoader _resources) {

    try {

      // Read child widget data.
      count = _reader.readShort();
      // A zero or negative count allocates nothing and skips the loop, so the method returns true
      // with no elements read.
      if (count > 0) {
        elements = new Widget[count];
      }

      for (short i = 0; i < count; ++i) {
        // A null result means a read error or an unknown type somewhere in this subtree, so
        // loading stops at the first bad element and earlier slots stay filled.
        if (null == (elements[i] = readElement(_reader, _resources))) {
          return false;
        }
      }

      return true;
    }
    catch (IOException e) {
      return false;
    }
  }


  /**
   * Get element by ID.
   */
  Widget getElement(int _id) {

    // An id in the range 0 to count-1 is treated as a position in the top-level array and returns
    // that slot directly, without any search by stored id.
    if (_id >= 0 && _id < count) {
      return elements[_id];
    }
    else {
      // Any other id is passed, narrowed to short, to each top-level widget's findById in array
      // order, and the first non-null match wins.
      for (int i = 0; i < count; ++i) {
        Widget w = elements[i].findById((short) _id);

        if (w != null) {
          return w;
        }
      }
    }

    return null;
  }


  /**
   * Reads serialized widget element.
   */
  private Widget readElement(DataReader _reader, ArchiveLoader _resources) {

    try {
      Widget element = null;

      // Read common properties.
      short id = _reader.readShort();
      short x = _reader.readShort();
      short y = _reader.readShort();
      short width = _reader.readShort();
      short height = _reader.readShort();
      Bounds bounds = new Bounds(x, y, width, height);
      byte flags = _reader.readByte();

      // The low nibble selects the widget kind (0 to 9), while the high bits 0x80 and 0x40 are
      // applied to the widget's flags after it is built.
      int elementType = flags & 0x0f;

      // Tiled sprite.
      if (1 == elementType) {
        short sx = _reader.readShort();
        short sy = _reader.readShort();
        element = new TiledPainter(bounds, _resources.images.getBitmap(sx),
            _resources.frames.getRect(sy));

      }

      // Colored sprite.
      else if (2 == elementType) {
        byte c = _reader.readByte();
        byte r = _reader.readByte();
        byte g = _reader.readByte();
        byte b = _reader.readByte();

        TintLayer cs =
            new TintLayer(bounds, new Color(r & 0xff, g & 0xff, b & 0xff));

        cs.alpha = c;
        element = cs;

        // Text and glyph fields.
      }
      else if (3 == elementType) {

        // Text string, each byte stored relative to the previous one.
        short textLength = _reader.readShort();
        // One extra byte holds the zero terminator written after the loop.
        byte[] data = new byte[textLength + 1];

        byte d = (byte) '5';
        for (int i = 0; i < textLength; ++i) {
          // Each stored byte is added to the previous decoded byte, with the loop index
          // subtracted, starting from the seed d; for example, stored bytes 3 and 2 give data[0] =
          // d+3 and data[1] = data[0]+2-1.
          data[i] = (byte) (_reader.readByte() + d - i);
          d = data[i];
        }
        data[textLength] = 0;

        short a = _reader.readShort();
        short f = _reader.readShort();
        float s = _reader.readFloat();

        // A scale other than 1.0 sets bit 0x10 in the text flags; for example, s = 2.0 with f =
        // 0x01 gives f = 0x11.
        if (1.0f != s) {
          f |= 0x10;
        }

        // Check if pulsing.
        if (0 != _reader.readByte()) {
          // The amplitude is stored as a single byte and is sign-extended into the short.
          short amplitude = _reader.readByte();
          short period = _reader.readShort();
          PulseWidget pulseField =
              new PulseWidget(bounds, _resources.fonts.getFont(a), data);
          pulseField.amplitude = amplitude;
          pulseField.period = period;
          pulseField.flags = f;
          pulseField.scale = s;
          element = pulseField;

          // Static field.
        }
        else {
          TextLabel textField =
              new TextLabel(bounds, _resources.fonts.getFont(a), data);
          textField.scale = s;
          textField.flags = f;
          element = textField;
        }

        // Components.
      }
      else if (4 == elementType) {
        short c0 = _reader.readShort();
        short c1 = _reader.readShort();
        short c2 = _reader.readShort();
        short c3 = _reader.readShort();
        short c4 = _reader.readShort();
        short c5 = _reader.readShort();
        ButtonWidget component = new ButtonWidget(bounds);
        component.normalImage = _resources.images.getBitmap(c0);
        component.pressedImage = _resources.images.getBitmap(c1);
        component.focusImage = _resources.images.getBitmap(c2);
        component.focusAltImage = _resources.images.getBitmap(c3);
        component.hiddenImage = _resources.images.getBitmap(c4);
        component.hiddenAltImage = _resources.images.getBitmap(c5);
        element = component;

        // Layout group.
      }
      else if (5 == elementType) {
        LayoutGroup layoutGroup = new LayoutGroup(bounds);
        element = layoutGroup;

        // Shape widget.
      }
      else if (6 == elementType) {
        byte c = _reader.readByte();
        byte a = _reader.readByte();
        byte l = _reader.readByte();
        _reader.readByte();
        byte r = _reader.readByte();
        byte g = _reader.readByte();
        byte b = _reader.readByte();

        // The seven bytes read above are c, a, l, a skipped byte, then r, g, b, and they are
        // passed to the constructor in the order c, l, a.
        ShapeWidget shapeWidget =
            new ShapeWidget(bounds, c, l, a, new Color(r & 0xff, g & 0xff,
                b & 0xff));
        element = shapeWidget;

        // Button with frames.
      }
      else if (7 == elementType) {
        short c0 = _reader.readShort();
        short c1 = _reader.readShort();
        short c1f = _reader.readShort();
        short c2 = _reader.readShort();
        short c3 = _reader.readShort();
        short c3f = _reader.readShort();
        short c4 = _reader.readShort();
        short c5 = _reader.readShort();
        short c5f = _reader.readShort();
        short c6 = _reader.readShort();
        short c7 = _reader.readShort();
        short c7f = _reader.readShort();

        ButtonWidget component = new ButtonWidget(bounds);
        component.normalImage = _resources.images.getBitmap(c0);
        component.pressedImage = _resources.images.getBitmap(c1);
        component.pressedFrame = _resources.frames.getRect(c1f);
        component.focusImage = _resources.images.getBitmap(c2);
        component.focusAltImage = _resources.images.getBitmap(c3);
        component.focusFrame = _resources.frames.getRect(c3f);
        component.hiddenImage = _resources.images.getBitmap(c4);
        component.hiddenAltImage = _resources.images.getBitmap(c5);
        component.hiddenFrame = _resources.frames.getRect(c5f);
        component.disabledImage = _resources.images.getBitmap(c6);
        component.activeImage = _resources.images.getBitmap(c7);
        component.activeFrame = _resources.frames.getRect(c7f);
        // A record with no disabled image falls back to using the normal image when disabled and
        // the pressed image when active, so the active image read from the stream is replaced.
        if (component.disabledImage == null) {
          component.disabledImage = component.normalImage;
          component.activeImage = component.pressedImage;
        }
        element = component;

        // Painter element.
      }
      else if (8 == elementType) {
        short sx = _reader.readShort();
        short sy = _reader.readShort();
        TiledPainter painter = new TiledPainter(bounds, _resources.images.getBitmap(sx),
            _resources.frames.getRect(sy));
        painter.paintFlags = _reader.readShort();
        // Bits 8 and 0x10 each mean one more float follows in the stream. It is read and not kept,
        // so that the reader stays in step, and either bit also sets bit 1.
        if ((painter.paintFlags & 8) != 0) {
          _reader.readFloat();
          painter.paintFlags |= 1;
        }
        if ((painter.paintFlags & 0x10) != 0) {
          _reader.readFloat();
          painter.paintFlags |= 1;
        }
        element = painter;

        // New text field.
      }
      else if (9 == elementType) {

        // Text string.
        short textLength = _reader.readShort();
        byte[] data = new byte[textLength + 1];

        for (int i = 0; i < textLength; ++i) {
          data[i] = _reader.readByte();
        }
        data[textLength] = 0;

        short a = _reader.readShort();
        short f = _reader.readShort();
        float s = _reader.readFloat();

        if (1.0f != s) {
          f |= 0x10;
        }

        int r = 255;
        int g = 255;
        int b = 255;
        int color = 255;
        // The colour bytes are present in the stream only when bit 0x20 is set; without it, the
        // white defaults stay in place and nothing extra is read.
        if ((f & 0x20) != 0) {
          r = _reader.readByte();
          g = _reader.readByte();
          b = _reader.readByte();
          color = _reader.readByte(); 
        }

        // Check if pulsing.
        if (0 != _reader.readByte()) {
          short amplitude = _reader.readByte();
          short period = _reader.readShort();
          PulseWidget pulseField =
              new PulseWidget(bounds, _resources.fonts.getFont(a), null);
          pulseField.data = data;
          pulseField.amplitude = amplitude;
          pulseField.period = period;
          pulseField.flags = f;
          pulseField.scale = s;
          element = pulseField;

          // Static field.
        }
        else {
          TextLabel textField =
              new TextLabel(bounds, _resources.fonts.getFont(a), "");
          textField.data = data;
          textField.flags = f;
          textField.scale = s;
          element = textField;
        }

        // Widget group.
      }
      else if (0 == elementType) {
        Widget widget = new Widget(bounds);
        element = widget;
      }
      else {
        // An unknown type is routed into the IOException handler, so the caller gets null.
        throw new IOException();
      }

      // A clear 0x80 bit removes bits 0 and 1 from the widget's flags, and a clear 0x40 bit
      // removes bit 1; for example, a header flags byte of 0x83 keeps bit 0 and clears bit 1.
      if (0 == (flags & 0x80)) {
        element.flags &= (~3);
      }
      if (0 == (flags & 0x40)) {
        element.flags &= (~2);
      }
      element.id = id;

      // The child count follows the type-specific fields, and each child is a full record that is
      // read recursively. A zero or negative count adds no children.
      for (short i = _reader.readShort(); i > 0; --i) {
        Widget child = readElement(_reader, _resources);

        if (child != null) {
          element.addChild(child);
        }
        else {
          // One failed child discards the whole element, so the failure travels up to
          // readElements.
          return null;
        }
      }

      return element;
    }
    catch (IOException e) {
      return null;
    }
  }
}
