/*
 * Constant namespace for init request parameters; its only member is a status enum whose constants
 * render as lowercase words.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager;

public interface Key
{
    interface Init
    {
        interface Parameter
        {
            /**
             * Each constant overrides toString, so string concatenation and String.valueOf yield
             * "new", "update" or "same" instead of the constant name.
             */
            enum Status
            {
                NEW
                        {
                            @Override
                            public String toString()
                            {
                                return "new";
                            }
                        },
                UPDATE
                        {
                            @Override
                            public String toString()
                            {
                                return "update";
                            }
                        },
                SAME
                        {
                            @Override
                            public String toString()
                            {
                                return "same";
                            }
                        }
            }
        }
    }
}
