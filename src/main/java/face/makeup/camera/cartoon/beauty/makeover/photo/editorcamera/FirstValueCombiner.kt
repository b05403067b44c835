/*
 * Combiner for combineLatest that keeps the first source's value and drops the second.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera

import io.reactivex.functions.BiFunction

class FirstValueCombiner : BiFunction<Any, Any, Any>
{
    override fun apply(o: Any, o2: Any): Any
    {
        return o
    }
}
